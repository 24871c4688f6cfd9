package talnevo.kWebSocket.Net

import java.io.IOException
import java.net.InetAddress

import kotlin.concurrent.thread

/**
 * Listening socket: each accepted client is handed to onAccept from the accept thread
 */
class ServerSocket(port: Int, address: String, private val onAccept: (ClientSocket) -> Unit) {
  private val socket = java.net.ServerSocket(port, 50, InetAddress.getByName(address))

  init {
    thread(isDaemon = true, name = "accept-$port") {
      while (!socket.isClosed) {
        try {
          onAccept(ClientSocket(socket.accept()))
        } catch (e: IOException) {
        }
      }
    }
  }

  val isClosed: Boolean
    get() = socket.isClosed

  fun close() = socket.close()
}
