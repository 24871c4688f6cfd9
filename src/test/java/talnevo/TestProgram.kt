/*
 * Starts the real program once per test JVM on seeded data, and gives tests helpers to add
 * entities, log in and send interop messages. start seeds three users and a General channel with
 * alice as admin and bob joined. It adds two rooms to General, then runs MainKt.main on a daemon
 * thread and waits for its ready line. WsClient wraps the JDK WebSocket client and queues whole
 * text messages, binary messages and pongs for tests to poll.
 */
package talnevo

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.persistence.EntityManager

import kotlin.concurrent.thread

import org.json.JSONObject
import org.junit.Assert.assertEquals

import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Image
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Message.buildInteropMessage

/**
 * The program as Main starts it, on a database seeded before the start
 */
object TestProgram {
  lateinit var alice: User
  lateinit var bob: User
  lateinit var carol: User
  lateinit var general: Channel
  lateinit var talk: Room
  lateinit var voice: Room

  /**
   * lazy makes every start call after the first return at once, so each test can call it. The data
   * is written before main runs, and MainTest relies on that.
   */
  private val started by lazy {
    alice = newUser("alice")
    bob = newUser("bob")
    carol = newUser("carol")
    general = newChannel("General", alice)
    join(general, bob)
    talk = newRoom("talk", 0, general)
    voice = newRoom("voice", 1, general)
    val ready = CountDownLatch(1)
    // Replaces standard output with a stream that opens the latch on the interop dispatcher's
    // setup line. Only println(Any?) is overridden, so only a line printed through that overload
    // is seen.
    System.setOut(object : PrintStream(System.out, true) {
      override fun println(x: Any?) {
        super.println(x)
        if (x == "[WS] Interop dispatcher set up")
          ready.countDown()
      }
    })
    // Main.kt is in the root package, which other packages cannot name
    thread(isDaemon = true) { Class.forName("MainKt").getMethod("main", Array<String>::class.java).invoke(null, arrayOf<String>()) }
    // Blocks the first start call until the ready line appears or 60 seconds pass.
    ready.await(60, TimeUnit.SECONDS)
  }

  fun start() = started

  /**
   * Runs block on a new EntityManager inside withTransaction and returns its result. Each helper
   * uses its own manager, so entities passed in are loaded again with find before they are linked.
   */
  fun <T> inTransaction(block: EntityManager.() -> T): T = withTransaction(EntityManagerFactory.create()) { block() }

  fun newUser(name: String) = inTransaction {
    // The image is set before persist, in the same transaction as the user.
    User(0, name, "secret", "token-$name").apply { image = Image(0, "/$name.png"); persist(this) }
  }

  fun newChannel(name: String, admin: User) = inTransaction {
    // The admin is also added to the channel's users.
    Channel(0, name).apply { this.admin = find(User::class.java, admin.id); users.add(this.admin); persist(this) }
  }

  fun newRoom(name: String, type: Int, channel: Channel) = inTransaction {
    // The tests pass type 0 for talk and 1 for voice, the room that AudioChannelListenerTest opens
    // under /audio.
    Room(name, type, find(Channel::class.java, channel.id)).apply { persist(this) }
  }

  fun join(channel: Channel, user: User) = inTransaction {
    find(Channel::class.java, channel.id).users.add(find(User::class.java, user.id))
  }

  /**
   * Opens /channel/cid and sends the user's API key as token. Fails unless the first reply
   * carrying a code has code 0.
   */
  fun login(cid: Int, user: User): WsClient {
    val client = WsClient("/channel/$cid")
    client.send("{\"token\": \"${user.apikey}\"}")
    assertEquals(0, client.next { it.has("code") }.getInt("code"))
    return client
  }

  /**
   * Sends one interop frame on a new connection to 9998 and closes it. It then sleeps 500 ms,
   * because nothing here waits for the server to handle the message.
   */
  fun interop(controller: String, action: String, data: String) {
    Socket("127.0.0.1", 9998).use {
      it.getOutputStream().write(buildInteropMessage(
          "{\"controller\": \"$controller\", \"action\": \"$action\", \"data\": $data}").toBytes().toArray())
    }
    Thread.sleep(500)
  }
}

/**
 * A standard WebSocket client (the JDK's), keeping what it receives
 */
class WsClient(path: String, port: Int = 9999) : WebSocket.Listener {
  /**
   * Filled from the WebSocket client's callbacks and polled by tests with timeouts.
   */
  val texts = LinkedBlockingQueue<String>()
  val binaries = LinkedBlockingQueue<ByteArray>()
  val pongs = LinkedBlockingQueue<ByteBuffer>()
  val closed = CountDownLatch(1)
  /**
   * Fragments collect here until the last one arrives, so each queued entry is one whole message.
   */
  private val text = StringBuilder()
  private val binary = ByteArrayOutputStream()
  /**
   * join blocks until the handshake completes, so a constructed client is already connected.
   */
  val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
    .buildAsync(URI("ws://127.0.0.1:$port$path"), this).join()

  override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
    text.append(data)
    if (last) {
      texts.add(text.toString())
      text.setLength(0)
    }
    // The JDK client delivers one more event only after request, so without it this listener would
    // stop receiving.
    ws.request(1)
    return null
  }

  override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
    binary.write(ByteArray(data.remaining()).also { data.get(it) })
    if (last) {
      binaries.add(binary.toByteArray())
      binary.reset()
    }
    ws.request(1)
    return null
  }

  override fun onPong(ws: WebSocket, message: ByteBuffer): CompletionStage<*>? {
    pongs.add(message)
    ws.request(1)
    return null
  }

  /**
   * Counts down once the server's close arrives. InteropTest waits on this after a channel Delete.
   */
  override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
    closed.countDown()
    return null
  }

  fun send(message: String) {
    socket.sendText(message, true).join()
  }

  /**
   * @return The next JSON message that matches, skipping the others
   */
  fun next(match: (JSONObject) -> Boolean = { true }): JSONObject {
    // Waits up to 10 seconds for each message and drops those that don't match. Fails if nothing
    // arrives in that time.
    while (true) {
      val json = JSONObject(texts.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no message received"))
      if (match(json))
        return json
    }
  }

  fun close() {
    // Sends a normal closure and waits only until it is sent, not for the server's reply.
    socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
  }
}
