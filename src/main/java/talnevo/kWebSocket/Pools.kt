/*
 * A shared four-thread coroutine context; Client runs keep-alive loops on it.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.newFixedThreadPoolContext

object Pools {
  val processPool = newFixedThreadPoolContext(4, "processPool")
}
