/*
 * Database entity for one chat message in a room, written by a user. toJSON turns it into the
 * object sent to clients. New messages are made with the secondary constructor, while JPA fills
 * room and user on messages it loads.
 */
package talnevo.JPA.entities

import java.time.LocalDateTime

import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne

import org.json.JSONObject

@Entity
data class Message(@Id @GeneratedValue(strategy = GenerationType.IDENTITY) val id: Int = 0,
                   var content: String,
                   val creationdate: LocalDateTime = LocalDateTime.now()) {
  @ManyToOne(fetch = FetchType.EAGER, targetEntity = Room::class)
  lateinit var room: Room

  @ManyToOne(fetch = FetchType.EAGER, targetEntity = User::class)
  lateinit var user: User

  /**
   * Leaves id at 0 and the creation date at now, then sets both lateinit relations, which the
   * primary constructor never sets.
   */
  constructor(content: String, room: Room, user: User): this(0, content)
  {
    this.room = room
    this.user = user
  }

  fun toJSON(): JSONObject {
    var json = JSONObject()
    json.put("mid", id)
    json.put("content", content)
    json.put("creationdate", creationdate.toString())
    json.put("user", user.toJSON(false))
    return json
  }
}
