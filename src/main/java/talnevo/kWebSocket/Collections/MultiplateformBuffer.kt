/*
 * Wraps a java.nio ByteBuffer behind size, indexed and cursor-based reads, and copy operations;
 * Client accumulates socket bytes in it and slices frames off its front.
 */
package talnevo.kWebSocket.Collections

import java.nio.ByteBuffer

typealias MultiplateformBuffer = JVMMultiplateformBuffer

fun allocMultiplateformBuffer(size: Number): MultiplateformBuffer = wrapMultiplateformBuffer(ByteArray(size.toInt()))

fun wrapMultiplateformBuffer(array: ByteArray): MultiplateformBuffer = JVMMultiplateformBuffer(ByteBuffer.wrap(array))

/**
 * JVM buffer: reads and writes go through the cursor, in the order of the native buffer (big-endian by default)
 */
class JVMMultiplateformBuffer(private var buffer: ByteBuffer) {
  fun nativeBuffer(): ByteBuffer = buffer

  // The limit, which for a wrapped array is its full length.
  fun size(): Long = buffer.limit().toLong()

  fun get(index: Long): Byte = buffer.get(index.toInt())

  fun setCursor(index: Long) {
    buffer.position(index.toInt())
  }

  fun getByte(): Byte = buffer.get()

  fun getShort(): Short = buffer.short

  fun putShort(s: Short) {
    buffer.putShort(s)
  }

  fun getInt(): Int = buffer.int

  fun putInt(i: Int) {
    buffer.putInt(i)
  }

  fun getUShort(): UShort = buffer.short.toUShort()

  fun getLong(): Long = buffer.long

  // Copies the bytes up to size, so changes to the result leave this buffer untouched.
  fun toArray(): ByteArray = buffer.array().copyOf(size().toInt())

  fun copyOfRange(from: Int, to: Int): MultiplateformBuffer = wrapMultiplateformBuffer(toArray().copyOfRange(from, to))

  /**
   * Remove a range of the buffer
   *
   * @return The removed part
   */
  fun removeOfRange(from: Long, to: Long): MultiplateformBuffer {
    val array = toArray()
    // For 10 bytes, removeOfRange(2, 5) keeps bytes 0-1 and 5-9 (7 bytes) and returns bytes 2-4.
    val kept = array.copyOfRange(0, from.toInt()) + array.copyOfRange(to.toInt(), array.size)
    // The new buffer keeps the byte order, but its cursor restarts at 0.
    buffer = ByteBuffer.wrap(kept).order(buffer.order())
    return wrapMultiplateformBuffer(array.copyOfRange(from.toInt(), to.toInt()))
  }

  fun split(): List<MultiplateformBuffer> = listOf(this)

  // Both sides are copied; the result is big-endian whatever the order of the inputs.
  operator fun plus(other: MultiplateformBuffer): MultiplateformBuffer = wrapMultiplateformBuffer(toArray() + other.toArray())
}
