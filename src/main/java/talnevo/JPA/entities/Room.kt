/*
 * JPA entity for a room inside a channel, with a numeric type, connected users and messages, plus
 * JSON builders for the room and for both collections. The channel link loads eagerly, while users
 * and messages load lazily, so the collection builders rely on lazy loading working when called.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import javax.persistence.OneToMany

import org.json.JSONArray
import org.json.JSONObject

@Entity
data class Room(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Int = 0,
                var name: String,
                val type: Int) {
  @ManyToOne(fetch = FetchType.EAGER,
      cascade = arrayOf(CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = Channel::class)
  lateinit var channel: Channel

  /**
   * Sets the lateinit channel that toJSON reads, so rooms made with the primary constructor must
   * be given a channel before serializing.
   */
  constructor(name: String, type: Int, channel: Channel): this(0,name,type)
  {
    this.channel = channel
  }

  @ManyToMany(
      fetch = FetchType.LAZY,
      cascade = arrayOf(CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = User::class,
      mappedBy = "room")
  /**
   * The user side owns this many-to-many through User.room, so membership changes must be made
   * there to be persisted.
   */
  var connectedusers: MutableSet<User> = linkedSetOf()

  @OneToMany(fetch = FetchType.LAZY,
      targetEntity = Message::class,
      cascade = arrayOf(CascadeType.ALL),
      mappedBy = "room")
  lateinit var messages: MutableSet<Message>

  fun toJSON(): JSONObject {
    var json = JSONObject()
    json.put("rid", id)
    json.put("name", name)
    // Type 0 becomes text and 1 voice; any other value leaves the type key out.
    if (type == 0){
      json.put("type", "text")
    } else if (type == 1) {
      json.put("type", "voice")
    }
    json.put("channel", channel.toJSON())

    return json
  }

  fun getConnectedUsersJSON(): JSONArray {
    var json = JSONArray()
    for (user in connectedusers) {
      json.put(user.toJSON(false))
    }
    return json
  }

  fun getMessagesJSON(): JSONArray {
    var json = JSONArray()
    for (message in messages) {
      json.put(message.toJSON())
    }
    return json
  }
}
