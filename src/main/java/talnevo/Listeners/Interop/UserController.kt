/*
 * Applies user membership changes, removals and updates to the live WebSocket channel listeners,
 * which are looked up by channel id in the shared ChannelListenerCollection. Each call opens its
 * own entity manager and loads the user and channel from the ids in the JSON data. "Create" tells
 * the joined channel about the new user and the user's first connected channel about the new
 * channel. "Delete" with a "cid" notifies that one channel of the departure. Without "cid" it
 * notifies every channel of the user and then deletes the user.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.Utils.withTransaction

/**
 * Controlleur des Utilisateurs
 */
class UserController : InteropController {

    /**
     * Gere les actions
     *
     * Les actions prisent en charges sont Create, Delete, Update
     * @param action Nom de l'action
     * @param data Donnée de l'action
     */
    override fun handleAction(action: String, data: JSONObject) {
        val em = EntityManagerFactory.create()

        // Actions other than the three matched here are ignored.
        when (action) {
            "Create" -> {
                println("[WS] User ${data.getInt("uid")} joined the channel ${data.getInt("cid")}")

                val listeners = ChannelListenerCollection.listeners
                // A listener must be registered for this cid, otherwise casting the null lookup to
                // ChannelListener throws.
                val listener = listeners[data.getInt("cid")] as ChannelListener
                val u: User = em.find(User::class.java, data.getInt("uid"))
                listener.dispatchNewUser(u)

                // Only the first connected listener found for the user is told about the new
                // channel, and nothing is sent when none is found.
                val uListener: ChannelListener? = ChannelListenerCollection.findFirstConnectedChannel(u)
                uListener?.dispatchNewChannel(em.find(Channel::class.java, data.getInt("cid")), u)
            }
            "Delete" -> {
                // The presence of "cid" separates leaving one channel from removing the user
                // entirely.
                if (data.has("cid")) {
                    println("[WS] User ${data.getInt("uid")} quit the channel ${data.getInt("cid")}")

                    val listeners = ChannelListenerCollection.listeners
                    val listener = listeners[data.getInt("cid")] as ChannelListener
                    val u: User = em.find(User::class.java, data.getInt("uid"))
                    listener.dispatchRemoveUser(u)
                    val channel: Channel = em.find(Channel::class.java, data.getInt("cid"))
                    listener.dispatchDeleteChannel(channel, u)
                } else {
                    println("[WS] User ${data.getInt("uid")} removed")

                    val listeners = ChannelListenerCollection.listeners
                    val user = em.find(User::class.java, data.getInt("uid"))
                    // Every channel is notified while the user and its channels are still loaded,
                    // before the removal below.
                    for (channel in user.channels) {
                        (listeners[channel.id] as ChannelListener).dispatchRemoveUser(user)
                    }
                    withTransaction(em) { it.remove(user) }
                }
            }
            "Update" -> {
                println("[WS] User ${data.getInt("uid")} updated")

                val listeners = ChannelListenerCollection.listeners
                val user = em.find(User::class.java, data.getInt("uid"))
                // Each of the user's channels receives the same updated user.
                for (channel in user.channels)
                    (listeners[channel.id] as ChannelListener).dispatchUpdateUser(user)
            }
        }
    }
}
