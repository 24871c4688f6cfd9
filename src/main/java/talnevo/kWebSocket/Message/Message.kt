package talnevo.kWebSocket.Message

import kotlin.experimental.and

import talnevo.ByteBuffer.ByteBuffer
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getBinaryOpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

@ExperimentalUnsignedTypes
abstract class Message: Sendable {
    protected var headers : Byte? = null
    protected var content : MultiplateformBuffer
    var opcode : OpCode? = null
        protected set
    /**
     * Get the content as a String
     *
     * @return A String made by the data of the message
     */
    fun getString(): String {
        return this.toString()
    }
    /**
     * Get encoded data in a buffer
     *
     * @return A MultiplateformBuffer containing encoded data
     */
    fun getBinaryContent(): MultiplateformBuffer {
        return content
    }

    override fun toString(): String {
        var string = ""
        content.split().forEach {
            string += decode(it.toArray())
        }
       return string
    }

    /**
     * Used to know how much memory is occupied by the content in bits
     *
     * @return The memory occupied in bit for the content array.
     */
    open fun getMemoryTaken(): Long  {
        var l = 0L
        content.split().forEach {
            l += it.size()
        }
        // Converts bytes to bits: 10 bytes give 80.
        return l * 8
    }

    /**
     * Add a MultiplateformBuffer to the current content
     *
     * @param b The data to add to Message data
     */
    fun add(b: MultiplateformBuffer) {
        content += b
    }

    /**
     * Add a UTF-8 encoded String to the current content
     *
     * @param s The string to add to Message data
     */
    fun add(s: String) {
        this.add(wrapMultiplateformBuffer(encode(s)))
    }

    /**
     * Create an empty Message with the given opcode
     *
     * @param op to set the opcode
     */
    constructor(op: OpCode) {
        this.content = allocMultiplateformBuffer(0L)
        this.opcode = op
    }

    /**
     * Cloning method
     *
     * @return A clone of the current message
     */
    abstract fun clone(): Message
    /**
     * Create a Message by reading the received raw data
     */
    constructor(raw: MultiplateformBuffer) {
        content = allocMultiplateformBuffer(0L)
        // The first byte holds the FIN, reserved and opcode bits.
        this.headers = raw.get(0L)
        this.opcode = getOpcode(raw.get(0L))
        decodePayload(raw)
    }

    @ExperimentalUnsignedTypes
    protected fun decodePayload(raw : MultiplateformBuffer){
        raw.setCursor(1L)
        // The low 7 bits give the length; 126 means a 16-bit length follows and 127 a 64-bit one,
        // which moves where the 4-byte masking key starts.
        var payloadLength :Long = (raw.getByte() and 0x7F).toLong()
        var maskIndex = 2
        if(payloadLength == (126).toLong()){
            payloadLength = raw.getUShort().toLong()
            maskIndex = 4
        } else  if(payloadLength == 127.toLong()){
            payloadLength = raw.getLong()
            maskIndex = 10
        }
        // An empty payload reads no key and leaves content empty.
        if(payloadLength > 0){
            val mask = raw.copyOfRange(maskIndex, maskIndex + 4).toArray()
            // Drops the header and key so only the masked payload remains.
            raw.removeOfRange(0L, (maskIndex + 4).toLong())
            // The key index runs across all segments, so unmasking stays aligned at segment
            // boundaries; i and 3 cycles through key bytes 0 to 3.
            var i = 0
            raw.split().forEach {
                    tmp -> val buffer = ByteArray(tmp.size().toInt())
                var bufIndex = 0
                tmp.toArray().forEach { b -> buffer[bufIndex] = (b.toInt() xor mask[i and 3].toInt()).toByte(); bufIndex++; i++ }
                content += wrapMultiplateformBuffer(buffer)
            }
        }
    }

    open fun getContentSize() : Long {
        var l : Long = 0L
        for(b in content.split()){
            l += b.size()
        }
       return l
    }

    /**
     * Serialize the current message as a frame (header followed by the content)
     *
     * @return The frame bytes
     */
    @ExperimentalUnsignedTypes
    override fun toBytes(): MultiplateformBuffer{
        // A message with no opcode is sent as text.
        val op = opcode ?: OpCode.TEXT
        val payloadSize = getContentSize()
        var headers : ByteBuffer
        if (payloadSize <= 125) {
            headers = ByteBuffer(2)
            // Adding 128 sets the FIN bit; the size byte leaves the mask bit clear, so frames go
            // out unmasked.
            headers.put((128 + getBinaryOpCode(op)).toByte())
            headers.put(this.getContentSize().toInt().toByte()) // mask/size
        } else if (payloadSize < 65535) {
            headers = ByteBuffer(4)
            headers.put((128 + getBinaryOpCode(op)).toByte())
            headers.put(126.toByte()) // mask/size
            headers.putShort(payloadSize.toInt().toShort())
        } else {
            headers = ByteBuffer(10)
            headers.put((128 + getBinaryOpCode(op)).toByte())
            headers.put(127.toByte()) // mask/size
            headers.putLong(payloadSize)
        }
        var returned = wrapMultiplateformBuffer(headers.array())
        returned += this.content
        return returned
    }
}
