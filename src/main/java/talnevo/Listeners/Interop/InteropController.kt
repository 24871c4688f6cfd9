package talnevo.Listeners.Interop

import org.json.JSONObject

/**
 * Controlleur appelé par l'InteropDispatcher
 */
interface InteropController {
    /**
     * @param action Nom de l'action
     * @param data Donnée de l'action
     */
    fun handleAction(action: String, data: JSONObject)
}
