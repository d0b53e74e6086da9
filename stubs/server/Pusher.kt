// Pusher.kt: part of a replacement for the app's backend, for running and testing on this machine.
// It speaks the server side of the Pusher client protocol (version 7 and earlier) on a loopback
// WebSocket, enough for the app's pusher-java-client (API.md §2.11.6): it greets each connection
// with pusher:connection_established, answers pusher:subscribe and pusher:ping, and delivers
// events to the connections subscribed to a channel. Public channels only; any URL path is
// accepted (the client connects to /app/<key>?...).
package stubs.server

import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class PusherServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    private val ids = AtomicInteger(1000)
    val started = CountDownLatch(1)
    @Volatile var failure: Exception? = null

    init {
        isReuseAddr = true
        connectionLostTimeout = 0   // no pinging thread of its own; the client pings (pusher:ping)
    }

    override fun onStart() { started.countDown() }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        channels[conn] = ConcurrentHashMap.newKeySet()
        val socketId = "${ids.incrementAndGet()}.${(100000..999999).random()}"
        conn.send(gson.toJson(obj("event" to "pusher:connection_established",
            "data" to gson.toJson(obj("socket_id" to socketId, "activity_timeout" to 120)))))
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) { channels.remove(conn) }

    override fun onMessage(conn: WebSocket, message: String) {
        val m = try { JsonParser.parseString(message).asJsonObject } catch (e: Exception) { return }
        // data comes as an object from current clients and as a JSON string from older ones
        val data = m.get("data")?.let { if (it.isJsonPrimitive) try { JsonParser.parseString(it.asString) } catch (e: Exception) { null } else it }
        val channel = data?.takeIf { it.isJsonObject }?.asJsonObject?.str("channel") ?: ""
        when (m.str("event")) {
            "pusher:ping" -> conn.send(gson.toJson(obj("event" to "pusher:pong", "data" to "{}")))
            "pusher:subscribe" -> if (channel.isNotEmpty()) {
                channels[conn]?.add(channel)
                conn.send(gson.toJson(obj("event" to "pusher_internal:subscription_succeeded", "channel" to channel, "data" to "{}")))
            }
            "pusher:unsubscribe" -> channels[conn]?.remove(channel)
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { failure = ex; started.countDown() }   // the server itself failed (e.g. port taken)
    }

    /** Sends an event to every connection subscribed to the channel; data is the payload text. */
    fun trigger(channel: String, event: String, data: String) {
        val frame = gson.toJson(obj("event" to event, "channel" to channel, "data" to data))
        for ((conn, subs) in channels) if (channel in subs && conn.isOpen) try { conn.send(frame) } catch (e: Exception) {}
    }

    fun subscriberCount(channel: String) = channels.values.count { channel in it }
}
