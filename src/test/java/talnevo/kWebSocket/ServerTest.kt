/*
 * Tests the kWebSocket layer alone on ports 19999 and 19998 with an echo listener. It covers the
 * handshake and the echo of text, binary data and pings, plus decoding of masked client frames and
 * their re-encoding without a mask. It also checks the 4-byte length prefix of interop messages.
 */
package talnevo.kWebSocket

import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

import talnevo.WsClient
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.Message.buildInteropMessage
import talnevo.kWebSocket.OpCode.OpCode

class ServerTest {
  // Echoes what clients of /echo send, counts their closings, keeps the interop messages
  object Echo : Listener() {
    val closings = AtomicInteger()
    val interop = LinkedBlockingQueue<String>()
    /**
     * Built on first use, so both tests that need a server share this instance and its listeners.
     */
    val server by lazy {
      Server("127.0.0.1", 19999, null).apply {
        addListener(Echo)
        startInteropServer("127.0.0.1", 19998)
        addInteropListener(object : InteropListener() {
          override fun filter(e: InteropEvent) = true
          override fun processEvent(e: InteropEvent) {
            interop.add(e.message.string)
          }
        })
      }
    }

    /**
     * Takes only clients of /echo and binds each, so its later events come here. Each message is
     * echoed back as a clone.
     */
    override fun filter(c: Client) = c.URL == "/echo"
    override fun processConnection(c: Client) = bindClient(c)
    override fun processEvent(e: Event) = e.client.send(e.message.clone())
    override fun processClosed(e: Event) {
      closings.incrementAndGet()
    }
  }

  @Test
  fun handshakeAndRoundTrip() {
    Echo.server
    val client = WsClient("/echo", 19999)
    // Sizes 10, 300 and 70000 cover the three length forms: 7 bits, 16 bits after 126, and 64 bits
    // after 127. Each é is two UTF-8 bytes, so each text is exactly size bytes long.
    for (size in listOf(10, 300, 70000)) {
      val text = "é".repeat(size / 2)
      client.send(text)
      assertEquals(text, client.texts.poll(5, TimeUnit.SECONDS))
      val bytes = ByteArray(size) { it.toByte() }
      client.socket.sendBinary(ByteBuffer.wrap(bytes), true).join()
      assertArrayEquals(bytes, client.binaries.poll(5, TimeUnit.SECONDS))
    }
    client.socket.sendPing(ByteBuffer.wrap(byteArrayOf(42))).join()
    assertEquals(ByteBuffer.wrap(byteArrayOf(42)), client.pongs.poll(5, TimeUnit.SECONDS))
    client.close()
    // The sleep gives the close time to reach processClosed, which must have run exactly once.
    Thread.sleep(1000)
    assertEquals(1, Echo.closings.get())
  }

  @Test
  fun messageFramingRules() {
    for (size in listOf(10, 300, 70000)) {
      val payload = ByteArray(size) { it.toByte() }
      // The unmasked header an encoder should produce: 0x82 is FIN plus the binary opcode,
      // followed by the length in the shortest form that fits.
      val header = when {
        size <= 125 -> ByteBuffer.allocate(2).put(0x82.toByte()).put(size.toByte())
        size <= 65535 -> ByteBuffer.allocate(4).put(0x82.toByte()).put(126).putShort(size.toShort())
        else -> ByteBuffer.allocate(10).put(0x82.toByte()).put(127).putLong(size.toLong())
      }.array()
      val mask = byteArrayOf(7, 1, -128, 33)
      val masked = header.copyOf()
      // A client frame sets the mask bit 0x80 in its second byte and adds four key bytes. Each
      // payload byte is XORed with key[i % 4].
      masked[1] = (masked[1].toInt() or 0x80).toByte()
      val frame = masked + mask + ByteArray(size) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }

      val message = UnipartMessage(wrapMultiplateformBuffer(frame))
      assertEquals(OpCode.BINARY, message.opcode)
      assertArrayEquals(payload, message.getBinaryContent().toArray())
      // Decoding must remove the mask, and toBytes must give back the unmasked header followed by
      // the payload.
      assertArrayEquals(header + payload, message.toBytes().toArray())
    }
  }

  @Test
  fun interopFraming() {
    Echo.server
    val bytes = buildInteropMessage("{\"é\": 1}").toBytes().toArray()
    // An interop message is a 4-byte big-endian count of UTF-8 bytes followed by the text. The
    // count is 9 here: 8 characters, with é taking two bytes.
    assertArrayEquals(byteArrayOf(0, 0, 0, 9) + "{\"é\": 1}".toByteArray(), bytes)
    Socket("127.0.0.1", 19998).use { it.getOutputStream().write(bytes) }
    assertEquals("{\"é\": 1}", Echo.interop.poll(5, TimeUnit.SECONDS))
  }
}
