package talnevo.kWebSocket.OpCode

enum class OpCode {
  CONTINUATION, TEXT, BINARY, CONNECTION_CLOSED, PING, PONG
}

object Utils {
  private val values = mapOf(OpCode.CONTINUATION to 0x0, OpCode.TEXT to 0x1, OpCode.BINARY to 0x2,
      OpCode.CONNECTION_CLOSED to 0x8, OpCode.PING to 0x9, OpCode.PONG to 0xA)

  /**
   * @param header The first byte of a frame
   * @return The opcode it holds, null when unknown
   */
  fun getOpcode(header: Byte): OpCode? = values.entries.firstOrNull { it.value == header.toInt() and 0x0F }?.key

  fun getBinaryOpCode(op: OpCode): Int = values.getValue(op)
}
