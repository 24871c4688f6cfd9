/*
 * Checks the audio channel end to end. Two clients join the same voice room and send frames of
 * 16-bit samples, each client with its own constant value. Each client's first non-silent frame
 * must contain only the other client's value.
 */
package talnevo.Listeners

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Test

import talnevo.TestProgram
import talnevo.TestProgram.voice
import talnevo.WsClient

class AudioChannelListenerTest {
    /**
     * Each sample takes 2 bytes, so 4096 samples make the 8192 bytes that firstHeard expects in
     * every received frame.
     */
    private fun samples(count: Int, value: Int): ByteBuffer {
        val buffer = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(count) { buffer.putShort(value.toShort()) }
        // Le client du JDK masque par mots de 8 octets dans l'ordre du tampon : on lui donne l'ordre réseau
        return ByteBuffer.wrap(buffer.array())
    }

    // Les valeurs de la première trame non silencieuse reçue
    private fun firstHeard(client: WsClient): Set<Short> {
        // Reads each frame as 4096 little-endian samples and skips frames whose samples are all 0,
        // treating them as silence. Fails after 10 seconds with nothing received.
        while (true) {
            val frame = client.binaries.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("nothing heard")
            assertEquals(8192, frame.size)
            val heard = (0 until 4096).map { ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getShort(it * 2) }.toSet()
            if (heard != setOf<Short>(0))
                return heard
        }
    }

    @Test
    fun eachClientHearsTheOthersOnly() {
        TestProgram.start()
        val a = WsClient("/audio/${voice.id}")
        val b = WsClient("/audio/${voice.id}")
        // A's first frame is one sample short, at 4095 samples of 5000. The assertions below allow
        // 5000 in neither client's first non-silent frame.
        a.socket.sendBinary(samples(4095, 5000), true).join()
        repeat(3) {
            a.socket.sendBinary(samples(4096, 1000), true).join()
            b.socket.sendBinary(samples(4096, -200), true).join()
        }
        // A must hear only b's -200, and b must hear only a's 1000.
        assertEquals(setOf<Short>(-200), firstHeard(a))
        assertEquals(setOf<Short>(1000), firstHeard(b))
        a.close()
        b.close()
    }
}
