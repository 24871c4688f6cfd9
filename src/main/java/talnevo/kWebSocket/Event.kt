/*
 * Pair a client, WebSocket or interop, with one message for listeners.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message)

class InteropEvent(val client: InteropClient, val message: InteropMessage)
