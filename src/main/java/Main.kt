/*
 * Starts a WebSocket server and an interop server, then reads stored channels and rooms through
 * JPA to register listeners on the server: one per channel, plus one audio listener for each room
 * of type 1. Channel listeners are also kept in ChannelListenerCollection, keyed by channel id.
 * Interop requests go through an InteropDispatcher whose controllers are keyed by entity name, and
 * the main thread then blocks in the server.
 */
import javax.persistence.criteria.CriteriaQuery

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.Interop.ChannelController
import talnevo.Listeners.Interop.InteropDispatcher
import talnevo.Listeners.Interop.RoomController
import talnevo.Listeners.Interop.UserController
import talnevo.Listeners.WS.AudioChannelListener
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
  var server: Server = Server("0.0.0.0", 9999, null)
  server.startInteropServer("0.0.0.0", 9998)

  println("[JPA] Initialisation")
  var em = EntityManagerFactory.create()
  println("[JPA] Successfully Initialized")

  println("[WS] Recovering existing data")
  // The untyped query yields Any, so each result is cast back to its entity below.
  var query: CriteriaQuery<Any> = em.criteriaBuilder.createQuery()
  query.select(query.from(Channel::class.java))
  var chan_list = em.createQuery(query).resultList
  println("   Recovered " + chan_list.size + " channels, creating listeners")
  var chan_list_listeners = ChannelListenerCollection
  chan_list.forEach {
    var channel = it as Channel
    var cl = ChannelListener(channel.id)
    chan_list_listeners.listeners.put(channel.id, cl)
    server.addListener(cl)
  }
  query = em.criteriaBuilder.createQuery()
  var root = query.from(Room::class.java)
  query.select(root)
  var rq = root.get<Any>("type")
  // Only rooms of type 1, which Room.toJSON reports as voice, get an audio listener.
  query.where(em.criteriaBuilder.equal(rq, 1))
  var rooms = em.createQuery(query).resultList
  println("   Recovered " + rooms.size + " rooms, creating listeners")
  rooms.forEach {
    var room = it as Room
    server.addListener(AudioChannelListener(room.id))
  }
  println("[WS] All listeners were created")

  println("[WS] Creating Interop listeners")
  var dispatcher = InteropDispatcher()
  dispatcher.controllers.put("Channel", ChannelController(server))
  dispatcher.controllers.put("Room", RoomController())
  dispatcher.controllers.put("User", UserController())
  server.addInteropListener(dispatcher)
  println("[WS] Interop dispatcher set up")

  server.block()
}
