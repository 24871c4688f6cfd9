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

class ChannelListener(val idChan: Int) : Listener() {
    private val notLoggedClients = mutableListOf<Client>()
    override fun filter(c: Client): Boolean {
        val regex = "/channel/([0-9]*)"
        val match = Regex(regex).find(c.getURL())
        val chan = match?.groupValues?.get(1) ?: return false
        return try {
            val nb = chan.toInt()
            nb == idChan
        } catch (e: Exception) {
            false
        }
    }

    override fun processClosed(e: Event) {
        val em = EntityManagerFactory.create()
        val uid = synchronized(e.getClient().getData()) {
            if (e.getClient().getData()["userId"] == null)
                return
            e.getClient().getData()["userId"] as Int
        }
        val user = em.find(User::class.java, uid)
        val chan = em.find(Channel::class.java, idChan)
        if (chan == null || user == null) {
            return
        }
        val rooms = mutableListOf<Int>()
        for (room in chan.getRooms()) {
            rooms.add(room.getId())
        }
        withTransaction(em) {
            try {
                val it = user.getRoom().iterator()
                while (it.hasNext()) {
                    val r = it.next()
                    if (rooms.contains(r.getId()))
                        it.remove()
                }
                persist(user)
            } catch (e: Exception) {
                println("[DEBUG] Exception du sheitan (deco) : $e")
            }
        }
        synchronized(boundClients) {
            unbindClient(e.getClient())
        }
        broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-1)).toString()))
    }

    override fun processConnection(c: Client) {
        synchronized(notLoggedClients) {
            c.enableKeepAlive()
            c.getData()["isLogged"] = false
            notLoggedClients.add(c)
        }
    }

    override fun processEvent(e: Event) {
        if (e.getMessage().getString() == "")
            return
        val json = jsonFromMessage(e.getMessage())
        val em = EntityManagerFactory.create()
        if (e.getClient().getData()["isLogged"] == null || e.getClient().getData()["isLogged"] == false) {
            if (!json.has("token")) {
                sendJSON(e.getClient(), json(1, "You must log in before using the service, login token not found"))
                return
            }
            val token = json.getString("token")
            val user = AuthenticationService.checkToken(token)
            if (user == null) {
                sendJSON(e.getClient(), json(2, "Unknown token"))
                return
            }
            for (channel in user.getChannels()) {
                if (channel.getId() == idChan) {
                    synchronized(boundClients) {
                        bindClient(e.getClient())
                    }
                    (synchronized(e.getClient().getData()) {
                        e.getClient().getData()["isLogged"] = true
                        e.getClient().getData()["userId"] = user.getId()
                    })
                    sendJSON(e.getClient(), json(0, "Authentication success"))
                    return
                }
            }
            if (e.getClient().getData()["isLogged"] == false) {
                sendJSON(e.getClient(), json(3, "You are not allowed in this channel"))
                return
            }
        }
        val uid = synchronized(e.getClient().getData()) {
            e.getClient().getData()["userId"] as Int
        }
        if (json.has("rid")) {
            val chan = em.find(Channel::class.java, idChan)
            var b = false
            for (room in chan.getRooms()) {
                if (room.getId() == json.getInt("rid"))
                    b = true
            }
            if (!b) {
                sendJSON(e.getClient(), json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                return
            }
        }
        //Handle switch room
        if (json.has("rid") && !json.has("message")) {
            val chan = em.find(Channel::class.java, idChan)
            val rooms = mutableListOf<Int>()
            for (room in chan.getRooms()) {
                rooms.add(room.getId())
            }
            val user = em.find(User::class.java, uid)
            withTransaction(em) {
                try {
                    val it = user.getRoom().iterator()
                    while (it.hasNext()) {
                        val r = it.next()
                        if (rooms.contains(r.getId()))
                            it.remove()
                    }
                    persist(user)
                } catch (e: Exception) {
                    println("[DEBUG] Exception du sheitan (roomSwitch) : $e")
                }
            }
            val room = em.find(Room::class.java, json.getInt("rid"))
            user.getRoom().add(room)
            room.getConnectedusers().add(user)
            withTransaction(em) {
                persist(user)
                persist(room)
            }
            synchronized(e.getClient().getData()) {
                e.getClient().getData()["rid"] = json.getInt("rid")
            }
            broadcast(buildTextMessage(generateJSON(room = RoomUpdate(-2)).toString()))
            return
        }
        if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
            val user = em.find(User::class.java, uid)
            val room = em.find(Room::class.java, json.getInt("rid"))
            val message = Message(json.getString("message"), room, user)
            room.getMessages().add(message)
            user.getMessages().add(message)
            user.getRoom().add(room)
            room.getConnectedusers().add(user)
            withTransaction(em) {
                persist(message)
                persist(user)
                persist(room)
            }
            var rupd = RoomUpdate(room.getId())
            rupd.getMessages().add(message)
            broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
        } else if (json.has("rid") && json.has("message") && json.has("mid")) {
            val message = em.find(Message::class.java, json.getInt("mid"))
            message.setContent(json.getString("message"))
            withTransaction(em, {
                persist(message)
            })
            val rupd = RoomUpdate(json.getInt("rid"))
            rupd.getMessages().add(message)
            broadcast(buildTextMessage(generateJSON(room = rupd).toString()))
        } else {
            sendJSON(e.getClient(), json(4, "Unsupported operation"))
        }
    }

    fun dispatchNewChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            for (client in boundClients) {
                if (client.getData()["userId"] as Int == user.getId()) {
                    sendJSON(client, generateJSON(addChannel = listOf(chan)))
                    return
                }
            }
        }
    }

    fun dispatchDeleteChannel(chan: Channel, user: User) {
        synchronized(boundClients) {
            for (client in boundClients) {
                if (client.getData()["userId"] as Int == user.getId()) {
                    sendJSON(client, generateJSON(removeChannel = listOf(chan)))
                    return
                }
            }
        }
    }

    fun dispatchUpdateChannel(chan: Channel) {
        broadcast(buildTextMessage(generateJSON(updateChannel = listOf(chan)).toString()))
    }

    fun dispatchUpdateRoom(rid : Int) {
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
                        it.getId().toString() set json {
                            "name" set it.getName()
                            "owner" set ChannelListener(it.getId()).generateJSON(addUser = listOf(it.getAdmin()))
                            "rchan" set json {
                                it.getRooms().forEach { room ->
                                    room.getId().toString() set json {
                                        "name" set room.getLabel()
                                        if (room.getType() == 1) {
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
                        it.getId().toString() set json {
                            "name" set it.getName()
                        }
                    }
                }
            }
            if (updateChannel.isNotEmpty()) {
                "usrchan" set json {
                    updateChannel.forEach {
                        it.getId().toString() set json {
                            "name" set it.getName()
                            "owner" set ChannelListener(it.getId()).generateJSON(addUser = listOf(it.getAdmin()))
                            "rchan" set json {
                                it.getRooms().forEach { room ->
                                    room.getId().toString() set json {
                                        "name" set room.getLabel()
                                        if (room.getType() == 1) {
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
            if (addUser.isNotEmpty()) {
                "useradd" set json {
                    addUser.forEach {
                        it.getId().toString() set json {
                            "username" set it.getPseudo()
                            "picture" set it.getImage().url.toString()
                        }
                    }
                }
            }
            if (removeUser.isNotEmpty()) {
                "userrm" set json {
                    removeUser.forEach {
                        it.getId().toString() set json {
                            "username" set it.getPseudo()
                            "picture" set it.getImage().url.toString()
                        }
                    }
                }
            }
            if (updateUser.isNotEmpty()) {
                "userup" set json {
                    updateUser.forEach {
                        it.getId().toString() set json {
                            "username" set it.getPseudo()
                            "picture" set it.getImage().url.toString()
                        }
                    }
                }
            }
            // Rooms outside the requested update are sent as null
            "rchan" set json {
                val chan = EntityManagerFactory.create().find(Channel::class.java, idChan)
                if (chan != null) {
                    chan.getRooms()?.forEach { r ->
                        if (r.getId() == room.getRid() || room.getRid() == -1 && r.getType() == 0 || room.getRid() == -2) {
                            r.getId().toString() set json {
                                "name" set r.getLabel()
                                "type" set when (r.getType()) {
                                    0 -> "public"
                                    1 -> "prive"
                                    else -> "rien"
                                }
                                "users" set json {
                                    r.getConnectedusers()?.forEach { user ->
                                        user.getId().toString() set json {
                                            "username" set user.getPseudo()
                                            "picture" set user.getImage().url.toString()
                                        }
                                    }
                                }
                                "messages" set json {
                                    r.getMessages()?.forEach { m ->
                                        if (room.getRid() == -3 || room.getMessages().any { it.getId() == m.getId() }) {
                                            m.getId().toString() set json {
                                                "user" set m.getUid().toString()
                                                "message" set m.getContent()
                                                "time" set m.getCreationdate().toString()
                                            }
                                        } else {
                                            m.getId().toString() set JSONObject.NULL
                                        }
                                    }
                                }
                            }
                        } else {
                            r.getId().toString() set JSONObject.NULL
                        }
                    }
                }
            }
        }
    }

    fun closeChannel() {
        broadcast(buildCloseToken("Channel deleted"))
    }
}
