package talnevo.ByteBuffer

/**
 * Fixed size buffer written in network (big-endian) order
 */
class ByteBuffer(size: Int) {
  private val buffer = java.nio.ByteBuffer.allocate(size)

  fun put(b: Byte) {
    buffer.put(b)
  }

  fun putShort(s: Short) {
    buffer.putShort(s)
  }

  fun putLong(l: Long) {
    buffer.putLong(l)
  }

  fun array(): ByteArray = buffer.array()
}
