package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.InteropEvent

abstract class InteropListener {
  /**
   * @return true when this listener takes the message
   */
  abstract fun filter(e: InteropEvent): Boolean

  abstract fun processEvent(e: InteropEvent)
}
