/*
 * Serves one channel's WebSocket clients. filter admits connections whose URL names this channel
 * id, and processConnection registers them as not logged in. processEvent first authenticates a
 * client by token, then handles room switches, new messages and message edits. Per-client state
 * lives in client.data (isLogged, userId, rid), while boundClients holds the authenticated clients
 * that broadcast reaches. Each change is written through a fresh entity manager and pushed to
 * bound clients as JSON from generateJSON, whose RoomUpdate argument picks which rooms and
 * messages are spelled out; the dispatch methods push channel, room and user changes the same way.
 */
package talnevo.Listeners.WS

import org.json.JSONObject

import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

/**
 * One instance per channel id; idChan is compared with the URL in filter, checked against the
 * user's channels at login, and used to load the channel for room checks and in every generateJSON
 * call.
 */
class ChannelListener(val idChan: Int) : Listener() {
    /**
     * Clients that have connected but not yet sent a valid token; entries are added in
     * processConnection and removed when the connection closes, guarded by synchronizing on the
     * list itself.
     */
    private val notLoggedClients = mutableListOf<Client>()
    override fun filter(c: Client): Boolean {
        // find matches anywhere in the URL, so "/api/channel/12/x" yields "12"; the group may be
        // empty, as for "/channel/", which makes toInt throw and the filter return false.
        val regex = "/channel/([0-9]*)"
        val match = Regex(regex).find(c.URL)
        val chan = match?.groupValues?.get(1) ?: return false
        return try {
            // A number too large for Int, such as "/channel/99999999999", also throws
            // NumberFormatException here and is rejected.
            val nb = chan.toInt()
            nb == idChan
        } catch (e: Exception) {
            false
        }
    }

    override fun processClosed(e: Event) {
        // Removal comes first and is unconditional, so a client that never logged in is still
        // dropped from the list before the early return below.
        synchronized(notLoggedClients) {
            notLoggedClients.remove(e.client)
        }
        val em = EntityManagerFactory.create()
        // The return inside synchronized leaves processClosed itself because synchronized is
        // inline; a client with no userId gets no database cleanup, no unbind and no broadcast.
        val uid = synchronized(e.client.data) {
            if (e.client.data["userId"] == null)
                return
            e.client.data["userId"] as Int
        }
        val user = em.find(User::class.java, uid)
        val chan = em.find(Channel::class.java, idChan)
        // The unbind below is reached only past this check, so it also depends on both entities
        // being found.
        if (chan == null || user == null) {
            return
        }
        // Ids of this channel's rooms are copied first so each of the user's rooms can be tested
        // against them; rooms the user holds in other channels are kept.
        val rooms = mutableListOf<Int>()
        for (room in chan.rooms) {
            rooms.add(room.id)
        }
        withTransaction(em) {
            try {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from user.room inside a for loop over it would raise.
                val it = user.room.iterator()
                while (it.hasNext()) {
                    val r = it.next()
                    if (rooms.contains(r.id))
                        it.remove()
                }
                persist(user)
            } catch (e: Exception) {
                println("[DEBUG] Exception du sheitan (deco) : $e")
            }
        }
        synchronized(boundClients) {
            unbindClient(e.client)
        }
        // RoomUpdate(-1) makes generateJSON spell out only public (type 0) rooms with their
        // current users, so remaining clients see the user gone; private rooms are sent as null.
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-1)).toString()))
    }

    override fun processConnection(c: Client) {
        synchronized(notLoggedClients) {
            // Keep-alive and the isLogged=false flag are set before the client joins the list, so
            // processEvent treats its first message as a login attempt.
            c.enableKeepAlive()
            c.data["isLogged"] = false
            notLoggedClients.add(c)
        }
    }

    override fun processEvent(e: Event) {
        // An empty frame is ignored before JSON parsing is attempted.
        if (e.message.getString() == "")
            return
        val json = jsonFromMessage(e.message)
        val em = EntityManagerFactory.create()
        // Login step with numeric reply codes: 1 for a missing token, 2 for an unknown token, 3
        // for a user who is not a member of this channel, and 0 on success.
        if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
            if (!json.has("token")) {
                sendJSON(e.client, json(1, "You must log in before using the service, login token not found"))
                return
            }
            val token = json.getString("token")
            val user = AuthenticationService.checkToken(token)
            if (user == null) {
                sendJSON(e.client, json(2, "Unknown token"))
                return
            }
            // Membership is decided by scanning the token user's channels for idChan; only a match
            // binds the client so broadcasts reach it, and the userId stored here is what the
            // later branches read.
            for (channel in user.channels) {
                if (channel.id == idChan) {
                    synchronized(boundClients) {
                        bindClient(e.client)
                    }
                    synchronized(e.client.data) {
                        e.client.data["isLogged"] = true
                        e.client.data["userId"] = user.id
                    }
                    sendJSON(e.client, json(0, "Authentication success"))
                    return
                }
            }
            // processConnection sets isLogged to false, so a connected client that fails the
            // membership scan gets code 3 and stays unbound.
            if (e.client.data["isLogged"] == false) {
                sendJSON(e.client, json(3, "You are not allowed in this channel"))
                return
            }
        }
        // Past login, userId is read under the same lock on client.data it was written with.
        val uid = synchronized(e.client.data) {
            e.client.data["userId"] as Int
        }
        // Any request naming a room is rejected with code 5 unless that id is among this channel's
        // rooms, so the branches below load the room by id without further checks.
        if (json.has("rid")) {
            val chan = em.find(Channel::class.java, idChan)
            var b = false
            for (room in chan.rooms) {
                if (room.id == json.getInt("rid"))
                    b = true
            }
            if (!b) {
                sendJSON(e.client, json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                return
            }
        }
        //Handle switch room
        if (json.has("rid") && !json.has("message")) {
            // Switching first removes the user from every room of this channel, then adds the
            // chosen one, so through this path the user sits in one room of the channel.
            val chan = em.find(Channel::class.java, idChan)
            val rooms = mutableListOf<Int>()
            for (room in chan.rooms) {
                rooms.add(room.id)
            }
            val user = em.find(User::class.java, uid)
            withTransaction(em) {
                try {
                    val it = user.room.iterator()
                    while (it.hasNext()) {
                        val r = it.next()
                        if (rooms.contains(r.id))
                            it.remove()
                    }
                    persist(user)
                } catch (e: Exception) {
                    println("[DEBUG] Exception du sheitan (roomSwitch) : $e")
                }
            }
            // The room is attached on both sides of the association, and both entities are
            // persisted in a second transaction.
            val room = em.find(Room::class.java, json.getInt("rid"))
            user.room.add(room)
            room.connectedusers.add(user)
            withTransaction(em) {
                persist(user)
                persist(room)
            }
            synchronized(e.client.data) {
                e.client.data["rid"] = json.getInt("rid")
            }
            // RoomUpdate(-2) makes generateJSON include every room of the channel with its users;
            // since its message list is empty, each message id is sent mapped to null.
            broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-2)).toString()))
            return
        }
        // A mid key present with a null value creates a new message; posting also adds the user to
        // the room's connected users, without the removal a switch does.
        if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
            val user = em.find(User::class.java, uid)
            val room = em.find(Room::class.java, json.getInt("rid"))
            val message = Message(json.getString("message"), room, user)
            room.messages.add(message)
            user.messages.add(message)
            user.room.add(room)
            room.connectedusers.add(user)
            withTransaction(em) {
                persist(message)
                persist(user)
                persist(room)
            }
            // The update carries only the new message, so the broadcast lists that message in full
            // while the room's other message ids and the other rooms are null.
            var rupd = RoomUpdate(room.id)
            rupd.messages.add(message)
            broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
        } else if (json.has("rid") && json.has("message") && json.has("mid")) {
            val message = em.find(Message::class.java, json.getInt("mid"))
            if (message == null || message.user.id != uid || message.room.id != json.getInt("rid")) {
                sendJSON(e.client, json(6, "The message ${json.getInt("mid")} is not yours in the room ${json.getInt("rid")}"))
                return
            }
            message.content = json.getString("message")
            withTransaction(em, {
                persist(message)
            })
            // As for a new message, the broadcast fills in only the edited message of that room.
            val rupd = RoomUpdate(json.getInt("rid"))
            rupd.messages.add(message)
            broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
        } else {
            // Reached when rid is absent, or when a message comes without a mid key; both get code
            // 4.
            sendJSON(e.client, json(4, "Unsupported operation"))
        }
    }

    /**
     * Sends only to the first bound client whose userId matches, then stops; the payload also
     * carries the default public-room rchan section.
     */
    fun dispatchNewChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            for (client in boundClients) {
                if (client.data["userId"] == user.id) {
                    sendJSON(client, generateJSON(addChannel = listOf(chan)))
                    return
                }
            }
        }
    }

    /**
     * Same lookup as dispatchNewChannel, with the channel listed under rmchan by id and name only.
     */
    fun dispatchDeleteChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            for (client in boundClients) {
                if (client.data["userId"] == user.id) {
                    sendJSON(client, generateJSON(removeChannel = listOf(chan)))
                    return
                }
            }
        }
    }

    fun dispatchUpdateChannel(chan: Channel) {
        // Unlike the two methods above, this and the following dispatch methods broadcast to every
        // bound client.
        broadcast(buildTextMessage(generateJSON(updateChannel = listOf(chan)).toString()))
    }

    fun dispatchUpdateRoom(rid : Int) {
        // With an empty message list, that room's name, type and users are spelled out, but each
        // of its message ids is sent as null.
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(rid)).toString()))
    }

    fun dispatchNewUser(user: User) {
        broadcast(buildTextMessage(generateJSON(addUser = listOf(user)).toString()))
    }

    fun dispatchRemoveUser(user: User) {
        broadcast(buildTextMessage(generateJSON(removeUser = listOf(user)).toString()))
    }

    fun dispatchUpdateUser(user: User) {
        broadcast(buildTextMessage(generateJSON(updateUser = listOf(user)).toString()))
    }

    /**
     * Builds one update object: each non-empty list adds its own section (addchan, rmchan,
     * usrchan, useradd, userrm, userup), and an rchan section for this channel's rooms is always
     * added, shaped by room.
     */
    private fun generateJSON(
        addUser: List<User> = emptyList(),
        removeUser: List<User> = emptyList(),
        updateUser: List<User> = emptyList(),
        addChannel: List<Channel> = emptyList(),
        removeChannel: List<Channel> = emptyList(),
        updateChannel: List<Channel> = emptyList(),
        room: RoomUpdate = RoomUpdate(-1)
    ): JSONObject {
        return json {
            if (addChannel.isNotEmpty()) {
                "addchan" set json {
                    addChannel.forEach {
                        it.id.toString() set json {
                            "name" set it.name
                            "owner" set ChannelListener(it.id).generateJSON(addUser = listOf(it.admin))
                            "rchan" set json {
                                it.rooms.forEach { room ->
                                    room.id.toString() set json {
                                        "name" set room.name
                                        // In this nested list any type other than 1 is labelled
                                        // public, whereas the top-level rchan below labels unknown
                                        // types rien.
                                        if (room.type == 1) {
                                            "type" set "prive"
                                        } else {
                                            "type" set "public"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (removeChannel.isNotEmpty()) {
                "rmchan" set json {
                    removeChannel.forEach {
                        it.id.toString() set json {
                            "name" set it.name
                        }
                    }
                }
            }
            if (updateChannel.isNotEmpty()) {
                "usrchan" set json {
                    updateChannel.forEach {
                        it.id.toString() set json {
                            "name" set it.name
                            "owner" set ChannelListener(it.id).generateJSON(addUser = listOf(it.admin))
                            "rchan" set json {
                                it.rooms.forEach { room ->
                                    room.id.toString() set json {
                                        "name" set room.name
                                        if (room.type == 1) {
                                            "type" set "prive"
                                        } else {
                                            "type" set "public"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // User entries carry username and picture URL keyed by user id; userrm and userup
            // below use the same shape.
            if (addUser.isNotEmpty()) {
                "useradd" set json {
                    addUser.forEach {
                        it.id.toString() set json {
                            "username" set it.username
                            "picture" set it.image.url.toString()
                        }
                    }
                }
            }
            if (removeUser.isNotEmpty()) {
                "userrm" set json {
                    removeUser.forEach {
                        it.id.toString() set json {
                            "username" set it.username
                            "picture" set it.image.url.toString()
                        }
                    }
                }
            }
            if (updateUser.isNotEmpty()) {
                "userup" set json {
                    updateUser.forEach {
                        it.id.toString() set json {
                            "username" set it.username
                            "picture" set it.image.url.toString()
                        }
                    }
                }
            }
            // Rooms outside the requested update are sent as null
            "rchan" set json {
                // The channel is loaded through a new entity manager on each call; if it is not
                // found, rchan gets no entries.
                val chan = EntityManagerFactory.create().find(Channel::class.java, idChan)
                if (chan != null) {
                    chan.rooms.forEach { r ->
                        if (r.id == room.rid || room.rid == -1 && r.type == 0 || room.rid == -2) {
                            r.id.toString() set json {
                                "name" set r.name
                                "type" set when (r.type) {
                                    0 -> "public"
                                    1 -> "prive"
                                    else -> "rien"
                                }
                                "users" set json {
                                    r.connectedusers.forEach { user ->
                                        user.id.toString() set json {
                                            "username" set user.username
                                            "picture" set user.image.url.toString()
                                        }
                                    }
                                }
                                "messages" set json {
                                    r.messages.forEach { m ->
                                        if (room.rid == -3 || room.messages.any { it.id == m.id }) {
                                            m.id.toString() set json {
                                                "user" set m.user.id.toString()
                                                "message" set m.content
                                                "time" set m.creationdate.toString()
                                            }
                                        } else {
                                            m.id.toString() set JSONObject.NULL
                                        }
                                    }
                                }
                            }
                        } else {
                            r.id.toString() set JSONObject.NULL
                        }
                    }
                }
            }
        }
    }

    fun closeChannel() {
        // Sends a close frame with this reason to every bound client.
        broadcast(buildCloseToken("Channel deleted"))
    }
}
