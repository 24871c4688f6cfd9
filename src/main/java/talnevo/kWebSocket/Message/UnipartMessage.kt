package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode

/**
 * Message sent or received in a single frame
 */
@ExperimentalUnsignedTypes
class UnipartMessage : Message {
    constructor(op: OpCode) : super(op)

    /**
     * Decode one whole received frame
     */
    constructor(raw: MultiplateformBuffer) : super(raw)

    override fun clone(): Message {
        val message = UnipartMessage(opcode ?: OpCode.TEXT)
        message.add(content)
        return message
    }
}
