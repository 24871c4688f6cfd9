package talnevo.kWebSocket.Listeners

import java.util.concurrent.CopyOnWriteArrayList

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Message

abstract class Listener {
  val boundClients: MutableList<Client> = CopyOnWriteArrayList()

  /**
   * @return true when this listener takes the client's events
   */
  abstract fun filter(c: Client): Boolean

  abstract fun processConnection(c: Client)

  abstract fun processEvent(e: Event)

  abstract fun processClosed(e: Event)

  /**
   * Bind a client: from then on its events reach this listener only
   */
  fun bindClient(c: Client) {
    boundClients.add(c)
    c.boundListener = this
  }

  fun unbindClient(c: Client) {
    boundClients.remove(c)
    c.boundListener = null
  }

  fun broadcast(m: Message) {
    for (c in boundClients)
      c.send(m)
  }
}
