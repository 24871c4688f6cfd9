/*
 * Serves one WebSocket connection: bytes read by the socket's thread pile up in a buffer, first to
 * answer the HTTP upgrade request, then to cut whole frames off its front and dispatch them to the
 * server. Text and binary frames become events, pings are answered and a close frame ends the
 * connection. close runs once, whether a close frame or the socket's end triggers it, and an
 * optional keep-alive coroutine pings until then.
 */
package talnevo.kWebSocket

import java.security.MessageDigest
import java.util.Base64
import java.util.LinkedHashMap

import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A WebSocket connection: the handshake, then the frames of the client
 */
class Client(private val socket: ClientSocket, private val server: Server) {
  /**
   * Bytes received but not yet consumed by the handshake or a frame.
   */
  private var inputBuffer = allocMultiplateformBuffer(0)
  private var isOpen = false
  private var isClosed = false
  var URL = ""
    private set
  val data: MutableMap<String, Any> = LinkedHashMap()
  var boundListener: Listener? = null

  init {
    // Reading starts as soon as the client is constructed; the socket's end closes the connection.
    socket.handleRead(::handleRead, { close(buildCloseToken(null)) })
  }

  private fun handleRead(buf: MultiplateformBuffer) {
    inputBuffer += buf
    if (!isOpen && !handshake())
      return
    while (!isClosed) {
      val size = frameSize() ?: return
      val message = UnipartMessage(inputBuffer.removeOfRange(0, size))
      when (message.opcode) {
        OpCode.TEXT, OpCode.BINARY -> server.dispatchEvent(Event(this, message))
        OpCode.PING -> send(UnipartMessage(OpCode.PONG).apply { add(message.getBinaryContent()) })
        OpCode.CONNECTION_CLOSED -> close(message)
        else -> {}
      }
    }
  }

  /**
   * Answer the HTTP upgrade request once it is whole
   *
   * @return true when the connection is open
   */
  private fun handshake(): Boolean {
    // ISO-8859-1 maps each byte to one character, so string indexes equal byte offsets.
    val request = String(inputBuffer.toArray(), Charsets.ISO_8859_1)
    val end = request.indexOf("\r\n\r\n")
    if (end < 0)
      return false
    // Removes the headers and the blank line; bytes after them stay as the start of the first
    // frame.
    inputBuffer.removeOfRange(0, end + 4L)
    val lines = request.substring(0, end).split("\r\n")
    URL = lines[0].split(" ")[1]
    // The header name is matched case-insensitively; first throws when the request has none.
    val key = lines.first { it.startsWith("Sec-WebSocket-Key:", true) }.substringAfter(":").trim()
    val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(encode(key + GUID)))
    var response = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
        "Sec-WebSocket-Accept: $accept\r\n"
    if (Config.protocol != "")
      response += "Sec-WebSocket-Protocol: ${Config.protocol}\r\n"
    socket.write(wrapMultiplateformBuffer(encode(response + "\r\n")))
    isOpen = true
    server.dispatchConnectionEvent(this)
    return true
  }

  /**
   * @return The size of the first frame of the input, null until it is whole
   */
  private fun frameSize(): Long? {
    if (inputBuffer.size() < 2)
      return null
    val length = inputBuffer.get(1).toInt() and 0x7F
    // A set mask bit makes the signed byte negative. For a second byte of 0xFE: mask 4, length
    // 126, header 2+4+2 = 8 bytes.
    val maskSize = if (inputBuffer.get(1) < 0) 4 else 0
    val headerSize = 2L + maskSize + when (length) { 126 -> 2; 127 -> 8; else -> 0 }
    if (inputBuffer.size() < headerSize)
      return null
    inputBuffer.setCursor(2)
    val payloadSize = when (length) {
      126 -> inputBuffer.getUShort().toLong()
      127 -> inputBuffer.getLong()
      else -> length.toLong()
    }
    // With that header and an extended length of 100, the frame is 108 bytes, returned once all
    // 108 have arrived.
    return if (inputBuffer.size() >= headerSize + payloadSize) headerSize + payloadSize else null
  }

  fun send(message: Message) {
    try {
      socket.write(message.toBytes())
    } catch (e: Exception) {
      // Closing the socket ends the read thread, which then calls close.
      socket.close()
    }
  }

  /**
   * Send a PING periodically while the connection is open
   */
  fun enableKeepAlive() {
    launch(Pools.processPool) {
      while (!isClosed) {
        delay(KEEP_ALIVE_DELAY)
        send(UnipartMessage(OpCode.PING))
      }
    }
  }

  private fun close(message: Message) {
    // Only the first caller proceeds, whether it comes from a close frame or from the socket's
    // end.
    synchronized(this) {
      if (isClosed)
        return
      isClosed = true
    }
    if (isOpen) {
      send(buildCloseToken(null))
      server.dispatchCloseEvent(Event(this, message))
    }
    socket.close()
  }

  companion object {
    private const val GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
    private const val KEEP_ALIVE_DELAY = 30000L
  }
}
