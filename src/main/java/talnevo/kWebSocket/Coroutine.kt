/*
 * Forwards runBlocking to kotlinx coroutines, blocking the calling thread until the block
 * completes.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.CoroutineScope

import kotlin.coroutines.experimental.CoroutineContext

object Coroutine {
  fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.experimental.runBlocking(context, block)
}
