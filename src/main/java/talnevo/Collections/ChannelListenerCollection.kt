/*
 * Singleton map from channel id to ChannelListener, with a lookup of the listener for a user's
 * type-1 room.
 */
package talnevo.Collections

import java.util.HashMap

import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.Listeners.WS.ChannelListener

object ChannelListenerCollection {
  val listeners: HashMap<Int, ChannelListener> = hashMapOf()

  fun findFirstConnectedChannel(u: User): ChannelListener? {
    if (u.room.size > 0) {
      var r: Room? = null
      // If several rooms have type 1, the one iterated last is kept.
      u.room.forEach {
        if (it.type == 1) {
          r = it
        }
      }
      if (r != null) {
        return listeners.get(r?.channel?.id)
      } else {
        return null
      }
    } else {
      return null
    }
  }
}
