package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer

interface Sendable {
    /**
     * @return The bytes to write on the socket
     */
    fun toBytes(): MultiplateformBuffer
}
