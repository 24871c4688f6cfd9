/*
 * Mixes live audio for one room. Clients whose URL names this room are bound, and each valid
 * binary frame of 4096 little-endian 16-bit samples is queued per client. A background loop,
 * started with the instance on a shared pool, repeatedly builds one mix per bound client from the
 * oldest queued frame of every other client. It sends the mixes, drops one frame from each queue
 * and waits one frame length unless all queues still hold data. The queues and the attenuation
 * factor are shared between the socket callbacks and that loop.
 */
package talnevo.Listeners.WS

import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.OpCode.OpCode

class AudioChannelListener(val idRoom: Int) : Listener() {
    companion object {
        /**
         * Five threads shared by every room's mixing loop.
         */
        val tickPool: ThreadPoolDispatcher = newFixedThreadPoolContext(5, "tickPool")
    }

    /**
     * A queue entry is created on connection and removed on close, and frames from clients without
     * an entry are discarded.
     */
    val sampleStack: MutableMap<Client, MutableList<Array<Short>>> = ConcurrentHashMap()
    // Durée d'un échantillon de 4096 valeurs à 48 kHz, en ms
    val tickDelay = (1 / 48000.0f * 4096 * 1000).toInt()
    /**
     * Frames of any other length are rejected; 4096 samples at 48 kHz last about 85.3 ms,
     * truncated to 85 in tickDelay.
     */
    val sampleSize = 4096
    /**
     * Each clipped sample lowers this by 0.1, and it only goes back to 1.0 when a client closes.
     */
    var atenuation: Double = 1.0

    /**
     * This loop never exits; the delay at the end of each tick suspends between rounds.
     */
    val tick: Job = launch(tickPool) {
        while (true) {
            tick()
        }
    }

    override fun filter(c: Client): Boolean {
        return try {
            // "/audio/12" yields 12. With no match the result is false, and "/audio/" gives an
            // empty group whose parse throws, which is caught as false.
            Integer.parseInt(Regex("/audio/([0-9]*)").find(c.URL)?.groupValues?.get(1)
                ?: return false) == this.idRoom
        } catch (e: Exception) {
            false
        }
    }

    override fun processClosed(e: Event) {
        // Any client leaving resets the attenuation for the whole room.
        atenuation = 1.0
        synchronized(this.sampleStack) {
            this.sampleStack.remove(e.client)
        }
        synchronized(boundClients) {
            unbindClient(e.client)
        }
    }

    override fun processConnection(c: Client) {
        this.sampleStack[c] = mutableListOf()
        synchronized(boundClients) {
            bindClient(c)
        }
    }

    override fun processEvent(e: Event) {
        val binary = e.message.getBinaryContent()
        if (binary.size() % 2 != 0L)
            return

        // For example, 8192 bytes give 4096 shorts.
        val sample = Array<Short>((binary.size() / 2).toInt()) { _ -> 0 }

        if (sample.size != this.sampleSize)
            return

        binary.nativeBuffer().order(ByteOrder.LITTLE_ENDIAN)
        for (i in sample.indices) {
            sample[i] = binary.getShort()
        }

        val stack = sampleStack[e.client] ?: return
        synchronized(stack) {
            // With three frames queued the oldest is dropped, so a queue never exceeds three
            // frames.
            if (stack.size > 2) {
                println("sample stack too large, shifting")
                stack.removeAt(0)
            }

            stack.add(sample)
        }
    }

    private fun broadcastExceptSelf(c: Client, m: Message) {
        synchronized(boundClients) {
            for (client in boundClients) {
                if (client != c) {
                    client.send(m)
                }
            }
        }
    }

    /**
     * Mixe pour chaque client les échantillons des autres clients et les lui envoie
     */
    private suspend fun tick() {
        val toSendStack = mutableMapOf<Client, Message>()

        for (target in boundClients) {
            val mixedSample = Array(this.sampleSize) { _ -> 0.toShort() }

            // A target never hears its own frames.
            for (client in sampleStack.keys) {
                if (client != target) {
                    val stack = this.sampleStack[client] ?: continue
                    if (stack.size > 0) {
                        // The frame is only read here and is removed after all targets are mixed,
                        // so every target hears the same frame from each source.
                        val unmixedSample = stack[0]

                        for (i in unmixedSample.indices) {
                            // The running sum is scaled on each added source: at 0.9, three
                            // sources a, b and c give ((0.9a + b)0.9 + c)0.9. For example, 20000 +
                            // 15000 = 35000 at 1.0 clips to 32767 and lowers the factor to 0.9.
                            var mixed =
                                ((mixedSample[i] + unmixedSample[i]) * this.atenuation).toInt()

                            // Saturation : on réduit l'atténuation
                            if (mixed >= Short.MAX_VALUE) {
                                mixed = Short.MAX_VALUE.toInt()
                                this.atenuation -= 0.1
                            } else if (mixed <= Short.MIN_VALUE) {
                                mixed = Short.MIN_VALUE.toInt()
                                this.atenuation -= 0.1
                            }

                            mixedSample[i] = mixed.toShort()
                        }
                    }
                }
            }
            // Two bytes per sample, so 8192 bytes.
            val msgBuffer = allocMultiplateformBuffer(mixedSample.size * 2)

            msgBuffer.nativeBuffer().order(ByteOrder.LITTLE_ENDIAN)

            for (short in mixedSample) {
                msgBuffer.putShort(short)
            }

            val msg = UnipartMessage(OpCode.BINARY)
            msg.add(msgBuffer)
            toSendStack[target] = msg
        }

        // With no clients the loop is never ready and waits the full delay.
        var isEveryoneReady = sampleStack.isNotEmpty()
        for (stack in sampleStack.values) {
            synchronized(stack) {
                if (stack.size > 0)
                    // A client counts as ready only if a frame remains after dropping the consumed
                    // one.
                    stack.removeAt(0)

                isEveryoneReady = isEveryoneReady && (stack.size > 0)
            }
        }

        for (client in toSendStack.keys) {
            client.send(toSendStack[client]!!)
        }

        // Si tout le monde a encore des échantillons en attente, on enchaîne sans attendre
        if (isEveryoneReady)
            // Queued backlog is mixed immediately; otherwise the loop waits one frame duration.
            delay(0)
        else
            delay(tickDelay)
    }
}
