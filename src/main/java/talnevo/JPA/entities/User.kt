/*
 * JPA entity for an account with a unique username, a password and an optional API key, linked to
 * channels, rooms, messages and one image. It owns the user-room join, while channels own channel
 * membership. Its JSON builders emit the user, with credentials only on request, and arrays of its
 * channels and rooms by calling each entity's toJSON.
 */
package talnevo.JPA.entities

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.OneToMany
import javax.persistence.OneToOne
import javax.persistence.PreRemove

import org.json.JSONArray
import org.json.JSONObject

@Entity
data class User(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Int = 0,
                @Column(unique = true) var username: String,
                var password: String,
                var apikey: String?) {

  @ManyToMany(
      fetch = FetchType.LAZY,
      cascade = arrayOf(
          CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = Channel::class,
      mappedBy = "users")
  var channels: Set<Channel> = linkedSetOf()

  @ManyToMany(
      fetch = FetchType.LAZY,
      cascade = arrayOf(
          CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = Room::class)
  /**
   * Owning side of the user-room many-to-many, which Room.connectedusers maps by this field's
   * name.
   */
  var room: MutableSet<Room> = linkedSetOf()

  @OneToMany(fetch = FetchType.LAZY,
      targetEntity = Message::class,
      cascade = arrayOf(CascadeType.ALL),
      mappedBy = "user")
  var messages: MutableSet<Message> = linkedSetOf()

  @OneToOne(fetch = FetchType.EAGER,
      cascade = arrayOf(CascadeType.ALL),
      targetEntity = Image::class)
  /**
   * Loaded eagerly and cascaded for every operation, so removing a user also removes its image.
   */
  lateinit var image: Image

  // The channels own the membership: a removed user leaves them first
  @PreRemove
  fun leaveChannels() {
    for (channel in channels)
      channel.users.remove(this)
  }

  fun toJSON(displaySensitiveData: Boolean): JSONObject {
    var json = JSONObject()
    json.put("uid", id)
    json.put("username", username)
    // Password and apikey are added only when the caller passes true.
    if (displaySensitiveData) {
      json.put("password", password)
      json.put("apikey", apikey)
    }
    return json
  }

  fun getChannelsJSON(): JSONArray {
    var chanArray = JSONArray()
    for (channel in channels) {
      chanArray.put(channel.toJSON())
    }
    return chanArray
  }

  fun getRoomsJSON(): JSONArray {
    var roomArray = JSONArray()
    // The loop variable shadows the room field, and each element goes through Room.toJSON, which
    // needs its channel set.
    for (room in room) {
      roomArray.put(room.toJSON())
    }
    return roomArray
  }
}
