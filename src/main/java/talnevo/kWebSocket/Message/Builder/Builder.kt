package talnevo.kWebSocket.Message.Builder

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * Tool method used to build Message without fragmentation
 *
 * @param reason If a reason is specified, it will be used.
 * ```(Limit to 123 character)```
 * @return A ConnectionClose Message with a reason if a reason was specified
 */
fun buildCloseToken(reason: String?): UnipartMessage {
    // Without a reason the close frame carries an empty payload and no status code.
    val obj = UnipartMessage(OpCode.CONNECTION_CLOSED)
    // The status code goes first as two big-endian bytes, so the encoded reason must stay within
    // 123 bytes to fit the 125-byte control-frame limit.
    if(reason != null) obj.add(wrapMultiplateformBuffer(byteArrayOf(0x03, 0xE8.toByte()) + encode(reason))) // 1000: normal closure
    return obj
}

/**
 * Tool method to build a Message without fragmentation
 *
 * @param text The text to build into a Message
 * @return A complete Message
 */
fun buildTextMessage(text: String): UnipartMessage {
    val message = UnipartMessage(OpCode.TEXT)
    message.add(text)
    return message
}
