/*
 * Accepts WebSocket clients on one listening socket, and optionally interop clients on a second,
 * and routes client events to registered listeners. Connection, message and close events go to
 * every listener whose filter accepts the client. When a client has a bound listener, that
 * listener alone gets its message and close events, with no filtering. A background coroutine
 * polls every 100 ms and closes the interop socket once the main socket has closed; block() waits
 * the same way.
 */
package talnevo.kWebSocket

import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay

import kotlin.coroutines.experimental.EmptyCoroutineContext

import talnevo.kWebSocket.Coroutine.runBlocking
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.Net.ServerSocket

class Server(private val listeningAddress: String, private val listeningPort: Int, protocol: String?) {

  private val socket: ServerSocket
  private val listeners: MutableList<Listener> = CopyOnWriteArrayList()
  private val clients: MutableSet<Client> = CopyOnWriteArraySet()

  init {
    // A null protocol is stored as an empty string in the shared Config.
    Config.protocol = protocol ?: ""
    println("Listening on (address;port): ($listeningAddress;$listeningPort)")
    socket = ServerSocket(listeningPort, listeningAddress, ::acceptWebSocketClient)
  }

  private var listeningInteropAddress = ""
  private var listeningInteropPort = 0
  private var interopSocket: ServerSocket? = null
  private val interopListeners = ArrayList<InteropListener>()
  /**
   * Initializers run in declaration order, so socket is already assigned when this coroutine
   * starts polling. The interop socket is closed only if it was started by then.
   */
  private var interopCoroutine: Deferred<Unit> = async { interopTask() }

  /**
   * This one lock guards additions to both listener lists.
   */
  private val addListenerLock = Any()

  init {
    println("Server up and running")
  }

  fun startInteropServer(listeningAddress: String, listeningPort: Int) {
    interopSocket = ServerSocket(listeningPort, listeningAddress, ::acceptInteropClient)
    this.listeningInteropAddress = listeningAddress
    this.listeningInteropPort = listeningPort
    println("Interop Server up and running")
  }

  private fun acceptInteropClient(socket: ClientSocket) {
    val client = InteropClient(socket, this)
    client.run()
  }

  fun dispatchInteropMessage(e: InteropEvent) {
    // Listeners are iterated over a copy, so one added during dispatch is not reached in this
    // pass.
    for (l in interopListeners.toMutableList()) {
      if ( l.filter(e) ) {
        l.processEvent(e)
      }
    }
  }

  private suspend fun interopTask() {
    while (socket.isClosed == false)
      delay(100)
    interopSocket?.close()
  }

  fun stopInteropServer() {
    // This throws if startInteropServer was never called.
    interopSocket!!.close()
  }

  fun addInteropListener(l: InteropListener) {
    synchronized(addListenerLock) {
      interopListeners.add(l)
    }
  }


  private fun acceptWebSocketClient(socket: ClientSocket) {
    val client = Client(socket, this)
    // The connection event adds the client again, and the set ignores the duplicate.
    clients.add(client)
  }

  fun block() =
    runBlocking(EmptyCoroutineContext) {
      while ( socket.isClosed == false)
        delay(100)
    }

  val isClosed: Boolean
    get() = socket.isClosed

  fun stopServer() {
    for (c in clients)
      // Every tracked client is sent a close token before the listening socket is closed.
      c.send(buildCloseToken("Server is stopping"))

    socket.close()
    interopSocket?.close()
  }

  fun dispatchConnectionEvent(c: Client) {
    for (l in listeners) {
      if ( l.filter(c) ) {
        l.processConnection(c)
      }
    }
    // Listeners are notified before the client is recorded.
    synchronized(clients) {
      clients.add(c)
    }
  }

  fun dispatchEvent(e: Event) {
    if (e.client.boundListener != null) {
      e.client.boundListener?.processEvent(e)
    }
    else
      for (l in listeners) {
        if ( l.filter(e.client) ) {
          l.processEvent(e)
        }
      }
  }

  fun dispatchCloseEvent(e: Event) {
    if (e.client.boundListener != null) {
      e.client.boundListener?.processClosed(e)
    }
    else
      for (l in listeners) {
        if ( l.filter(e.client) ) {
          l.processClosed(e)
        }
      }
    // The client is dropped from the set only after the listeners have handled its close.
    synchronized(clients) {
      clients.remove(e.client)
    }
  }

  fun addListener(l: Listener) {
    synchronized(addListenerLock) {
      listeners.add(l)
    }
  }

  fun removeListener(l: Listener) {
    synchronized(addListenerLock) {
      listeners.remove(l)
    }
  }
}
