/*
 * Tests the interop side. Messages written to port 9998 in the interop framing must reach the
 * Channel, Room and User controllers and change what logged-in WebSocket clients receive. One test
 * splits and joins frames across socket writes. The last test calls InteropDispatcher.processEvent
 * directly with a stub controller and no socket traffic.
 */
package talnevo.Listeners

import java.net.Socket
import java.util.concurrent.TimeUnit

import org.json.JSONObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.TestProgram
import talnevo.TestProgram.alice
import talnevo.TestProgram.bob
import talnevo.TestProgram.general
import talnevo.TestProgram.inTransaction
import talnevo.TestProgram.interop
import talnevo.TestProgram.login
import talnevo.Listeners.Interop.InteropController
import talnevo.Listeners.Interop.InteropDispatcher
import talnevo.kWebSocket.InteropClient
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Message.buildInteropMessage
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.Server

class InteropTest {
    @Before
    fun start() {
        TestProgram.start()
    }

    @Test
    fun channelController() {
        // The channel so far exists only in the database. Create is sent before anyone logs in to
        // it.
        val channel = TestProgram.newChannel("Created", alice)
        interop("Channel", "Create", "{\"cid\": ${channel.id}}")
        val client = login(channel.id, alice)
        interop("Channel", "Update", "{\"cid\": ${channel.id}}")
        val usrchan = client.next { it.has("usrchan") }.getJSONObject("usrchan")
        assertEquals("Created", usrchan.getJSONObject(channel.id.toString()).getString("name"))
        // Deleting the channel must close the connected client's socket within 5 seconds.
        interop("Channel", "Delete", "{\"cid\": ${channel.id}}")
        assertTrue(client.closed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun roomController() {
        val client = login(general.id, alice)
        // The room is added to the database before its Create message, and the next update must
        // list it under rchan.
        val room = TestProgram.newRoom("added", 0, general)
        interop("Room", "Create", "{\"rid\": ${room.id}, \"cid\": ${general.id}}")
        client.next { it.getJSONObject("rchan").optJSONObject(room.id.toString()) != null }
        // The room is removed from the database before Delete is sent. RoomController answers
        // Delete by resending the whole channel loaded by cid, and the room must be missing from
        // it.
        inTransaction { remove(find(Room::class.java, room.id)) }
        interop("Room", "Delete", "{\"rid\": ${room.id}, \"cid\": ${general.id}}")
        val rooms = client.next { it.has("usrchan") }.getJSONObject("usrchan").getJSONObject(general.id.toString())
        assertFalse(rooms.getJSONObject("rchan").has(room.id.toString()))
        client.close()
    }

    @Test
    fun userController() {
        val client = login(general.id, alice)
        // Dave is persisted and joined to general first, so Create can report his username under
        // useradd. Update gives userup.
        val dave = TestProgram.newUser("dave")
        TestProgram.join(general, dave)
        val uid = dave.id.toString()
        interop("User", "Create", "{\"uid\": $uid, \"cid\": ${general.id}}")
        assertEquals("dave", client.next { it.has("useradd") }.getJSONObject("useradd").getJSONObject(uid).get("username"))
        interop("User", "Update", "{\"uid\": $uid}")
        assertTrue(client.next { it.has("userup") }.getJSONObject("userup").has(uid))
        interop("User", "Delete", "{\"uid\": $uid, \"cid\": ${general.id}}")
        assertTrue(client.next { it.has("userrm") }.getJSONObject("userrm").has(uid))
        // A Delete with a cid and a Delete without one both give userrm. Only after the second is
        // the User row checked to be gone.
        interop("User", "Delete", "{\"uid\": $uid}")
        assertTrue(client.next { it.has("userrm") }.getJSONObject("userrm").has(uid))
        assertNull(EntityManagerFactory.create().find(User::class.java, dave.id))
        client.close()
    }

    @Test
    fun framesSplitOrJoinedAcrossReads() {
        // The first frame's first 2 bytes go out alone and the sender pauses, so they arrive as a
        // separate read. The rest of that frame then goes out with the whole second frame in one
        // write, and both messages must still take effect.
        val client = login(general.id, alice)
        val frames = listOf("{\"controller\": \"Channel\", \"action\": \"Update\", \"data\": {\"cid\": ${general.id}}}",
            "{\"controller\": \"User\", \"action\": \"Update\", \"data\": {\"uid\": ${bob.id}}}").map { buildInteropMessage(it).toBytes().toArray() }
        Socket("127.0.0.1", 9998).use {
            it.getOutputStream().write(frames[0], 0, 2)
            Thread.sleep(300)
            it.getOutputStream().write(frames[0].copyOfRange(2, frames[0].size) + frames[1])
        }
        // Collects two matching updates and merges their keys, so the Channel update (usrchan) and
        // the User update (userup) may arrive in either order.
        val received = (1..2).flatMap { client.next { it.has("usrchan") || it.has("userup") }.keySet() }
        assertTrue(received.containsAll(listOf("usrchan", "userup")))
        client.close()
    }

    @Test
    fun dispatcherRoutesByControllerName() {
        val calls = mutableListOf<String>()
        // The stub Room controller records each call. The client built on an unconnected Socket
        // only carries the message, since processEvent reads nothing else from the event.
        val dispatcher = InteropDispatcher()
        dispatcher.controllers["Room"] = object : InteropController {
            override fun handleAction(action: String, data: JSONObject) {
                calls.add("$action ${data.getInt("rid")}")
            }
        }
        val client = InteropClient(ClientSocket(Socket()), Server("127.0.0.1", 0, null))
        // Nobody has no controller and changes nothing, so exactly one call is recorded: Update 7.
        for (controller in listOf("Nobody", "Room")) {
            val text = "{\"controller\": \"$controller\", \"action\": \"Update\", \"data\": {\"rid\": 7}}"
            dispatcher.processEvent(InteropEvent(client, buildInteropMessage(text)))
        }
        assertEquals(listOf("Update 7"), calls)
    }
}
