package talnevo.kWebSocket

object Config {
  // Sub-protocol answered in the handshake, none when empty
  var protocol = ""
}
