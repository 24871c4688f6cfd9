package talnevo.Listeners.Interop

import org.json.JSONObject
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener

/**
 * Controlleur des Rooms
 */
class RoomController : InteropController {

    /**
     * Gere les actions
     *
     * Les actions prisent en charges sont Create, Delete, Update
     * @param action Nom de l'action
     * @param data Donnée de l'action
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()
        val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener

        when (action) {
            "Create", "Update" -> {
                println("[WS] Room ${data.getInt("rid")} of the channel ${data.getInt("cid")} changed")

                listener.dispatchUpdateRoom(data.getInt("rid"))
            }
            "Delete" -> {
                println("[WS] Room ${data.getInt("rid")} of the channel ${data.getInt("cid")} removed")

                listener.dispatchUpdateChannel(em.find(Channel::class.java, data.getInt("cid")))
            }
        }
    }
}
