package io.evbenor.core.socket

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.engineio.client.transports.WebSocket
import io.socket.engineio.parser.Packet
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import io.socket.client.Socket as IoSocket
import io.socket.engineio.client.Socket as EngineSocket

/**
 * Connection events of the room socket.
 */
enum class SocketEvent {
    Connect, Connecting, Disconnect, Error, Reconnect, ReconnectAttempt, Ping, Pong, Message
}

/**
 * Query parameters and transport of the room socket.
 */
class SocketOptions(val query: Map<String, String>, val transport: Transport) {
    enum class Transport(val transportName: String) {
        WEBSOCKET(WebSocket.NAME)
    }
}

/**
 * The room socket over socket.io. The url carries the query, so [SocketOptions.query] is only
 * used when the url has none. [setup] registers the handlers before anything connects.
 */
internal class Socket(url: String, options: SocketOptions, setup: Socket.() -> Unit) {
    private val stateHandlers = HashMap<SocketEvent, MutableList<() -> Unit>>()
    private val socket: IoSocket = IO.socket(url, IO.Options().apply {
        transports = arrayOf(options.transport.transportName)
        if (!url.contains("?")) query = options.query.entries.joinToString("&") { "${it.key}=${it.value}" }
    })

    init {
        setup()
        socket.on(IoSocket.EVENT_CONNECT) { fire(SocketEvent.Connect) }
        socket.on(IoSocket.EVENT_DISCONNECT) { fire(SocketEvent.Disconnect) }
        socket.on(IoSocket.EVENT_CONNECT_ERROR) { fire(SocketEvent.Error) }
        socket.onAnyIncoming { fire(SocketEvent.Message) }
        val manager = socket.io()
        manager.on(Manager.EVENT_RECONNECT) { fire(SocketEvent.Reconnect) }
        manager.on(Manager.EVENT_RECONNECT_ATTEMPT) { fire(SocketEvent.ReconnectAttempt) }
        manager.on(Manager.EVENT_OPEN) {
            // The engine's heartbeat is only reachable through the manager's own engine field.
            val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(manager) as EngineSocket
            engine.on(EngineSocket.EVENT_PING) { fire(SocketEvent.Ping) }
            // The engine answers each ping with a pong packet, and tells only of the packet it creates.
            engine.on(EngineSocket.EVENT_PACKET_CREATE) { args ->
                if ((args.firstOrNull() as? Packet<*>)?.type == Packet.PONG) fire(SocketEvent.Pong)
            }
        }
    }

    private fun fire(event: SocketEvent) {
        stateHandlers[event]?.forEach { it() }
    }

    fun on(event: SocketEvent, handler: () -> Unit) {
        stateHandlers.getOrPut(event) { mutableListOf() }.add(handler)
    }

    /**
     * A server event carrying one string; onDone acknowledges it when the server asked for an ack.
     */
    fun on(event: String, handler: (response: String, onDone: () -> Unit) -> Unit) {
        socket.on(event) { args ->
            val ack = args.lastOrNull() as? Ack
            handler(args.firstOrNull()?.toString() ?: "") { ack?.call() }
        }
    }

    fun connect() {
        fire(SocketEvent.Connecting)
        socket.connect()
    }

    fun isConnected(): Boolean = socket.connected()

    fun disconnect() {
        socket.disconnect()
    }

    /**
     * Emits and waits for the server's ack, giving its first argument as text.
     */
    suspend fun emitAck(event: String, data: String): String? = suspendCancellableCoroutine { cont ->
        socket.emit(event, arrayOf<Any>(data), Ack { args -> if (cont.isActive) cont.resume(args.firstOrNull()?.toString()) })
    }

    /**
     * Emits without waiting; the server's ack is only logged.
     */
    fun emitAckAsync(event: String, data: String) {
        socket.emit(event, arrayOf<Any>(data), Ack { args -> println("DyteMobileClient | ack of $event: ${args.firstOrNull()}") })
    }
}
