/*
 * Handles channel actions from the web application by keeping one ChannelListener per channel id,
 * registered both in the shared collection and on the WebSocket server.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

/**
 * Controlleur des Channels
 */
class ChannelController(private val server: Server) : InteropController {

    /**
     * Gere les actions
     *
     * Les actions prisent en charges sont Create, Delete, Update
     * @param action Nom de l'action
     * @param data Donnée de l'action
     */
    override fun handleAction(action: String, data: JSONObject) {
        // A new EntityManager on each call; only Update reads through it.
        val em = EntityManagerFactory.create()
        val listeners = ChannelListenerCollection.listeners
        // Every action needs "cid"; getInt throws when it is absent, even for an unknown action.
        val cid = data.getInt("cid")

        when (action) {
            "Create" -> {
                println("[WS] Channel $cid created")

                val listener = ChannelListener(cid)
                listeners.put(cid, listener)
                server.addListener(listener)
            }
            "Delete" -> {
                println("[WS] Channel $cid removed")

                // Delete expects the listener that Create registered for this cid.
                val listener = listeners.remove(cid) as ChannelListener
                listener.closeChannel()
                server.removeListener(listener)
            }
            "Update" -> {
                // Update reloads the channel and hands it to its listener.
                println("[WS] Channel $cid updated")

                (listeners[cid] as ChannelListener).dispatchUpdateChannel(em.find(Channel::class.java, cid))
            }
        }
    }
}
