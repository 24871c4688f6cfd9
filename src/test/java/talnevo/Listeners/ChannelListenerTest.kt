/*
 * Tests the channel WebSocket listener against the program that TestProgram starts: login and its
 * error codes, moving between rooms, posting and editing messages, and leaving. Room state arrives
 * in updates whose rchan object maps room ids to their users and messages. Each test therefore
 * waits with next for the update that shows its change and skips the updates in between.
 */
package talnevo.Listeners

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test

import talnevo.JPA.entities.Message
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.TestProgram
import talnevo.TestProgram.alice
import talnevo.TestProgram.bob
import talnevo.TestProgram.carol
import talnevo.TestProgram.general
import talnevo.TestProgram.login
import talnevo.TestProgram.talk
import talnevo.TestProgram.voice
import talnevo.WsClient

class ChannelListenerTest {
    @Before
    fun start() {
        TestProgram.start()
    }

    /**
     * Null when rchan has no entry for the room id. rchan itself must be present, or getJSONObject
     * throws.
     */
    private fun room(update: JSONObject, rid: Int) = update.getJSONObject("rchan").optJSONObject(rid.toString())

    /**
     * The ids of a room's users, as string keys, or null when the room is absent from the update.
     */
    private fun usersOf(update: JSONObject, rid: Int) = room(update, rid)?.getJSONObject("users")?.keySet()

    @Test
    fun loginAndErrorCodes() {
        val client = WsClient("/channel/${general.id}")
        // Each request gives one code, in order. A room switch before login gives 1, an unknown
        // token 2, and carol, never added to general, 3. Alice's token logs in with 0, an unknown
        // room gives 5, and a message with no known key gives 4.
        val codes = listOf("{\"rid\": ${talk.id}}", "{\"token\": \"unknown\"}", "{\"token\": \"${carol.apikey}\"}",
            "{\"token\": \"${alice.apikey}\"}", "{\"rid\": 999999}", "{\"hello\": 1}").map {
            client.send(it)
            client.next { it.has("code") }.getInt("code")
        }
        assertEquals(listOf(1, 2, 3, 0, 5, 4), codes)
        client.close()
    }

    @Test
    fun switchRoom() {
        val a = login(general.id, alice)
        val b = login(general.id, bob)
        // Alice passes through voice before talk, so the update b waits for must show her in talk
        // and no longer in voice.
        a.send("{\"rid\": ${voice.id}}")
        a.send("{\"rid\": ${talk.id}}")
        val update = b.next { usersOf(it, talk.id)?.contains(alice.id.toString()) == true }
        assertFalse(usersOf(update, voice.id)!!.contains(alice.id.toString()))
        a.close()
        b.close()
    }

    /**
     * Posts text to talk with mid null for a new message or an id to edit. It then waits for an
     * update whose talk messages hold a non-null entry and returns that entry's id. Because the
     * author is checked to be alice, only clients logged in as alice can use it.
     */
    private fun post(client: WsClient, text: String, mid: Any?): Int {
        client.send(JSONObject().put("rid", talk.id).put("message", text).put("mid", mid ?: JSONObject.NULL).toString())
        val update = client.next { room(it, talk.id)?.getJSONObject("messages")?.toMap()?.values?.any { it != null } == true }
        val messages = room(update, talk.id)!!.getJSONObject("messages")
        // The messages object can hold null entries, so the first key with a non-null value is
        // taken as the posted message.
        val id = messages.keySet().first { !messages.isNull(it) }
        assertEquals(text, messages.getJSONObject(id).getString("message"))
        assertEquals(alice.id.toString(), messages.getJSONObject(id).getString("user"))
        return id.toInt()
    }

    @Test
    fun postedMessageIsStoredAndBroadcast() {
        val client = login(general.id, alice)
        val mid = post(client, "hello", null)
        assertEquals("hello", EntityManagerFactory.create().find(Message::class.java, mid).content)
        client.close()
    }

    @Test
    fun editedMessageIsStoredAndBroadcast() {
        val client = login(general.id, alice)
        val mid = post(client, "first", null)
        // An edit keeps the message id, so posting with mid returns the same id.
        assertEquals(mid, post(client, "edited", mid))
        assertEquals("edited", EntityManagerFactory.create().find(Message::class.java, mid).content)
        // Seul l'auteur modifie son message, et dans sa room
        val other = login(general.id, bob)
        // Three refused edits, each answered with code 6: bob editing alice's message, alice
        // naming voice instead of talk, and alice naming an unknown id.
        for ((sender, rid, id) in listOf(Triple(other, talk.id, mid), Triple(client, voice.id, mid), Triple(client, talk.id, 999999))) {
            sender.send("{\"rid\": $rid, \"message\": \"changed\", \"mid\": $id}")
            assertEquals(6, sender.next { it.has("code") }.getInt("code"))
        }
        // After the refusals, the stored content is still the last accepted edit.
        assertEquals("edited", EntityManagerFactory.create().find(Message::class.java, mid).content)
        other.close()
        client.close()
    }

    @Test
    fun leavingClientLeavesTheRooms() {
        val a = login(general.id, alice)
        val b = login(general.id, bob)
        a.send("{\"rid\": ${talk.id}}")
        b.next { usersOf(it, talk.id)?.contains(alice.id.toString()) == true }
        // Closing a's socket must remove alice from talk in the updates b receives.
        a.close()
        b.next { usersOf(it, talk.id)?.contains(alice.id.toString()) == false }
        // A new EntityManager does the read, so the result does not come from an earlier
        // persistence context.
        assertEquals(0, EntityManagerFactory.create().find(User::class.java, alice.id).room.size)
        b.close()
    }
}
