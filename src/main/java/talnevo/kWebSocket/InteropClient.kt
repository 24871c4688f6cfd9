/*
 * Reads frames from one interop socket and hands each complete payload to the server's interop
 * dispatch on a coroutine in a pool. A frame is a 4-byte length prefix followed by that many
 * bytes, and bytes are buffered across reads until a whole frame is present. Outgoing messages are
 * queued and written in order. A failed write closes the socket. Reading begins only once run is
 * called.
 */
package talnevo.kWebSocket

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.coroutines.experimental.launch

import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.Sendable
import talnevo.kWebSocket.Net.ClientSocket

class InteropClient(private val socket: ClientSocket, private val server: Server) {
  private var inputBuffer = allocMultiplateformBuffer(0)
  private val toSendStack = ArrayList<Sendable>()
  val data: MutableMap<String, Any> = LinkedHashMap()

  fun run() = socket.handleRead(::handleRead)

  fun handleRead(buf: MultiplateformBuffer) {
    inputBuffer += buf
    // messages are framed by a 4-byte length prefix
    while (inputBuffer.size() >= 4) {
      // The prefix is copied rather than removed, so a partial frame stays intact; for example, a
      // prefix of 10 needs 14 bytes buffered.
      val toRead = inputBuffer.copyOfRange(0, 4).getInt()
      if (inputBuffer.size() < toRead + 4)
        return
      inputBuffer.removeOfRange(0, 4)
      val payload = inputBuffer.removeOfRange(0, toRead.toLong())

      // Each payload gets its own coroutine, so this code does not fix the order in which payloads
      // are processed.
      launch(Pools.processPool) {
        server.dispatchInteropMessage(InteropEvent(this@InteropClient, InteropMessage(payload)))
      }
    }


  }


  fun send(message: InteropMessage) {
    synchronized(toSendStack) {
      toSendStack.add(message)
      // Only the sender that finds the queue empty drains it, holding the reentrant queue lock
      // while it does.
      if (toSendStack.size == 1)
        popSend()
    }
  }

  fun popSend() {
    while (toSendStack.size > 0) {
      val msg: Sendable
      synchronized(toSendStack) { msg = toSendStack.removeAt(0) }
      try {
        socket.write(msg.toBytes())
      } catch (e: Exception) {
        close()
      }
    }
  }

  fun close() = socket.close()
}
