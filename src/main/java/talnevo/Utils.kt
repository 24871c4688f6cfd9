/*
 * Helpers for building JSON objects, sending them to WebSocket clients and running code in a JPA
 * transaction.
 */
package talnevo

import javax.persistence.EntityManager

import org.json.JSONObject

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Message

object Utils {
  class JSONBuilder {
    val obj = JSONObject()

    /**
     * Only usable inside a json block, where it puts the pair into obj.
     */
    infix fun String.set(value: Any?) {
      obj.put(this, value)
    }
  }

  /**
   * Build a JSONObject: json { "key" set value }
   */
  fun json(block: JSONBuilder.() -> Unit): JSONObject = JSONBuilder().apply(block).obj

  /**
   * For example json(404, "Not found") gives {"code":404,"message":"Not found"}.
   */
  fun json(code: Int, message: String): JSONObject = json {
    "code" set code
    "message" set message
  }

  fun jsonFromMessage(message: Message): JSONObject = JSONObject(message.getString())

  fun sendJSON(client: Client, json: JSONObject) = client.send(buildTextMessage(json.toString()))

  /**
   * Run the block in a transaction, rolled back if it fails
   */
  fun <T> withTransaction(em: EntityManager, block: EntityManager.(EntityManager) -> T): T {
    em.transaction.begin()
    try {
      val result = em.block(em)
      em.transaction.commit()
      return result
    } catch (e: Exception) {
      // A failure can come from commit itself, after which the transaction may already be
      // inactive; rollback is then skipped and the exception is rethrown.
      if (em.transaction.isActive)
        em.transaction.rollback()
      throw e
    }
  }
}
