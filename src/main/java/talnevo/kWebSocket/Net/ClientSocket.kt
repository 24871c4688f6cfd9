package talnevo.kWebSocket.Net

import java.net.Socket

import kotlin.concurrent.thread

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer

class ClientSocket(private val socket: Socket) {
  /**
   * Read the socket in its own thread, handing each read to onData, then call onClose once the socket is closed
   */
  fun handleRead(onData: (MultiplateformBuffer) -> Unit, onClose: () -> Unit = {}) {
    thread(isDaemon = true) {
      val buffer = ByteArray(65536)
      try {
        while (true) {
          val read = socket.getInputStream().read(buffer)
          if (read < 0)
            break
          onData(wrapMultiplateformBuffer(buffer.copyOf(read)))
        }
      } catch (e: Exception) {
        if (!socket.isClosed)
          e.printStackTrace()
      }
      close()
      onClose()
    }
  }

  fun write(b: MultiplateformBuffer) = synchronized(this) {
    socket.getOutputStream().write(b.toArray())
  }

  fun close() = socket.close()
}
