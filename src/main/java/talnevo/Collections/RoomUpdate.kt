package talnevo.Collections

import talnevo.JPA.entities.Message

/**
 * Room to send in full in an update (or -1, -2, -3 as ChannelListener reads them), with the messages to send
 */
class RoomUpdate(val rid: Int) {
  val messages: MutableList<Message> = mutableListOf()
}
