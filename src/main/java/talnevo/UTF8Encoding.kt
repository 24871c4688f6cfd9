/*
 * Converts strings to UTF-8 bytes and back; malformed bytes become replacement characters.
 */
package talnevo

object UTF8Encoding {
  fun encode(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

  fun decode(b: ByteArray): String = String(b, Charsets.UTF_8)
}
