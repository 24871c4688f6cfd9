/*
 * A JPA entity for a channel with its admin, rooms and member users; toJSON exposes only its id
 * and name.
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

import org.json.JSONObject

@Entity
data class Channel(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Int = 0,
                   var name: String) {
  /**
   * Eager, so the admin loads with the channel; the cascades carry persist, merge, detach and
   * refresh to the admin but never removal.
   */
  @ManyToOne(fetch = FetchType.EAGER,
      cascade = arrayOf(CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = User::class)
  lateinit var admin: User

  /**
   * The channel field of Room owns this relation, so adding to this set alone writes nothing to
   * the database.
   */
  @OneToMany(fetch = FetchType.LAZY,
      targetEntity = Room::class,
      mappedBy = "channel")
  var rooms: MutableSet<Room> = linkedSetOf()

  @ManyToMany(
      fetch = FetchType.LAZY,
      cascade = arrayOf(CascadeType.PERSIST,
          CascadeType.DETACH,
          CascadeType.MERGE,
          CascadeType.REFRESH),
      targetEntity = User::class)
  var users: MutableSet<User> = linkedSetOf()

  fun toJSON(): JSONObject {
    var json = JSONObject()
    json.put("cid", id)
    json.put("name", name)
    return json
  }
}
