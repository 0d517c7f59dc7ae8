/*
 * Checks DefaultSocketService's connection states, its request timeout and its answer when not
 * connected. The service runs against a SocketServiceHub served by an embedded Ktor CIO server. A
 * fresh server on a free loopback port is started before each test and stopped after it, and every
 * service a test creates is disconnected before the server goes down. connected waits until a
 * service reports CONNECTED, so requests are made only on a live socket.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.core.chat.ChatSocketEvents
import io.evbenor.stubserver.ServicePeer
import io.evbenor.stubserver.SocketServiceHub
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/**
 * Runs DefaultSocketService against the stand-in hub in a Ktor server on a free local port.
 */
class DefaultSocketServiceTest {

    /**
     * Tokens of the form "token-<id>" map to a peer "user-<id>" named "Name <id>". Any other token
     * is left unchanged by removePrefix, fails takeIf and gives null. So "token-p1" is accepted
     * and "p1" is not.
     */
    private val hub = SocketServiceHub { token ->
        token.removePrefix("token-").takeIf { it != token }?.let { ServicePeer("user-$it", "Name $it") }
    }

    /**
     * Port 0 lets the system pick a free port, which is read back once the server has started.
     */
    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        install(WebSockets)
        routing {
            webSocket("/ws") { hub.handle(this) }
        }
    }

    private val services = mutableListOf<DefaultSocketService>()

    private lateinit var baseUrl: String

    @Before
    fun startServer() {
        server.start(wait = false)
        val port = runBlocking { server.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$port"
    }

    @After
    fun stopServer() {
        // Services disconnect first, so their sockets close while the server still answers. stop
        // then allows no grace period and waits at most one second.
        runBlocking { services.forEach { it.disconnect() } }
        server.stop(0, 1_000)
    }

    @Test
    fun connectReportsConnectingThenConnected() = runBlocking {
        val states = connect(createService("p1"))
        assertEquals(SocketServiceConnectionState.CONNECTING, states.poll(5, TimeUnit.SECONDS))
        assertEquals(SocketServiceConnectionState.CONNECTED, states.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun unansweredRequestThrowsResponseTimeout() {
        val service = runBlocking { connected("p1") }
        assertThrows(ResponseTimeoutException::class.java) {
            runBlocking { service.requestResponse(UNANSWERED_EVENT, null) }
        }
    }

    @Test
    fun requestWhenNotConnectedReturnsNull() = runBlocking {
        assertNull(createService("p1").requestResponse(ChatSocketEvents.GET_MESSAGES, null))
    }

    /**
     * The token is built from the peer id so that the hub accepts it.
     */
    private fun createService(peerId: String) =
        DefaultSocketService(baseUrl, peerId, "room-1", "token-$peerId").also { services += it }

    private suspend fun connect(service: DefaultSocketService): LinkedBlockingQueue<SocketServiceConnectionState> {
        val states = LinkedBlockingQueue<SocketServiceConnectionState>()
        service.addConnectionStateListener(object : SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(state: SocketServiceConnectionState) {
                states.add(state)
            }
        })
        service.connect()
        return states
    }

    private suspend fun connected(peerId: String): DefaultSocketService {
        val service = createService(peerId)
        val states = connect(service)
        // CONNECTING is skipped. Any other state, or null when nothing arrives within five
        // seconds, fails check.
        while (true) {
            val state = states.poll(5, TimeUnit.SECONDS)
            if (state == SocketServiceConnectionState.CONNECTED) return service
            check(state == SocketServiceConnectionState.CONNECTING) { "not connected: $state" }
        }
    }

    private companion object {
        /** An event the hub never answers. */
        const val UNANSWERED_EVENT = 9999
    }
}
