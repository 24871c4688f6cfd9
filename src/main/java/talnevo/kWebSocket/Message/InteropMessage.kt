/*
 * Wraps encoded bytes as a sendable message, decoding them into a readable string when it is
 * built, and serializes them behind a four-byte length prefix; the builder function encodes a
 * String into one.
 */
package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer

@ExperimentalUnsignedTypes
class InteropMessage(private val raw: MultiplateformBuffer) : Sendable{
    var string = ""
    val size = raw.size()
    init {
        raw.split().forEach {
            string += decode(it.toArray())
        }
    }


    override fun toBytes(): MultiplateformBuffer {
        val format = allocMultiplateformBuffer(4L)
        // The prefix holds the raw byte count narrowed to Int, so a 5-byte payload is written as
        // 5.
        format.putInt(raw.size().toInt())
        return  format + raw
    }

}

@ExperimentalUnsignedTypes
fun buildInteropMessage(data : String): InteropMessage {
    return InteropMessage(wrapMultiplateformBuffer(encode(data)))
}
