package talnevo.Listeners.Interop

import org.json.JSONObject
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener

/**
 * Transmet chaque message de l'application web au controlleur qu'il nomme :
 * {"controller": "...", "action": "...", "data": {...}}
 */
class InteropDispatcher : InteropListener() {
    val controllers = mutableMapOf<String, InteropController>()

    override fun filter(e: InteropEvent): Boolean = true

    override fun processEvent(e: InteropEvent) {
        val json = JSONObject(e.message.string)
        // Un controlleur inconnu ne change rien
        controllers[json.getString("controller")]?.handleAction(json.getString("action"), json.getJSONObject("data"))
    }
}
