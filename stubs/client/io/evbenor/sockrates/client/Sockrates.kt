// Stand-in for the maker's websocket client io.evbenor.sockrates.client.Sockrates, which is not
// available: a small client over OkHttp's WebSocket that sends message.v1.SocketMessage frames.
package io.evbenor.sockrates.client

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import message.v1.SocketMessage

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * One websocket to [url] (http, https, ws or wss). A message whose id matches a pending
 * requestResponse completes that request; every other message goes to the listener's onMessage.
 */
class Sockrates(private val url: String, private val configuration: SockratesConfiguration) {

    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<SocketMessage>>()

    private val reconnectScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var listener: SockratesWSListener? = null

    /**
     * Callbacks of any older connection are ignored.
     */
    @Volatile private var current: Connection? = null

    /**
     * Set by disconnect() so that a closed socket is not reopened.
     */
    @Volatile private var stopped = true

    @Volatile var connectionState = WebSocketConnectionState.DISCONNECTED
        private set

    /**
     * Does nothing but replace the listener while a socket is connecting or connected.
     */
    fun connect(listener: SockratesWSListener) {
        this.listener = listener
        stopped = false
        if (connectionState != WebSocketConnectionState.CONNECTING && connectionState != WebSocketConnectionState.CONNECTED) {
            open()
        }
    }

    fun disconnect() {
        stopped = true
        val connection = current ?: return
        if (connectionState == WebSocketConnectionState.CONNECTING || connectionState == WebSocketConnectionState.CONNECTED) {
            setState(WebSocketConnectionState.DISCONNECTING)
            connection.webSocket.close(NORMAL_CLOSURE, null)
        }
    }

    /**
     * Returns false when the message was not queued, for example because no socket is connected.
     */
    fun send(event: Int, messageId: String, payload: ByteArray?): Boolean {
        val connection = current
        if (connection == null || connectionState != WebSocketConnectionState.CONNECTED) return false
        return connection.webSocket.send(SocketMessage(event, messageId, payload?.let { ByteString.of(*it) }).encode())
    }

    suspend fun requestResponse(event: Int, messageId: String, payload: ByteArray?): SockratesResult<SocketMessage> {
        val response = CompletableDeferred<SocketMessage>()
        pendingRequests[messageId] = response
        try {
            if (!send(event, messageId, payload)) {
                return SockratesResult.Failure(RequestResponseFailureReason.SocketNotConnected)
            }
            val timeout = configuration.requestTimeoutInMillis
            val message = withTimeoutOrNull(timeout) { response.await() }
                    ?: return SockratesResult.Failure(RequestResponseFailureReason.ResponseTimeout(timeout))
            return SockratesResult.Success(message)
        } catch (e: IOException) {
            return SockratesResult.Failure(RequestResponseFailureReason.Other(e))
        } finally {
            pendingRequests.remove(messageId)
        }
    }

    private fun open() {
        val connection = Connection()
        current = connection
        setState(WebSocketConnectionState.CONNECTING)
        connection.webSocket = httpClient.newWebSocket(Request.Builder().url(url).build(), connection)
    }

    private fun setState(state: WebSocketConnectionState) {
        connectionState = state
        listener?.onConnectionStateChanged(this, state)
    }

    /**
     * Fails the pending requests and, if enabled and not stopped, reconnects after a short delay.
     */
    private fun ended(state: WebSocketConnectionState) {
        setState(state)
        val error = IOException("socket $state")
        pendingRequests.values.forEach { it.completeExceptionally(error) }
        val connection = current
        if (configuration.isAutoReconnectEnabled && !stopped) {
            reconnectScope.launch {
                delay(RECONNECT_DELAY_MILLIS)
                // A connect() in the meantime has already opened a newer socket.
                if (!stopped && current === connection) open()
            }
        }
    }

    private fun dispatch(text: String) {
        val message = try {
            SocketMessage.decode(text)
        } catch (e: IllegalArgumentException) {
            return
        }
        val request = message.id?.let { pendingRequests.remove(it) }
        if (request != null) {
            request.complete(message)
        } else {
            listener?.onMessage(this, message)
        }
    }

    private inner class Connection : WebSocketListener() {
        lateinit var webSocket: WebSocket

        val isCurrent get() = current === this

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (isCurrent) setState(WebSocketConnectionState.CONNECTED)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (isCurrent) dispatch(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
            if (isCurrent && connectionState != WebSocketConnectionState.DISCONNECTING) {
                setState(WebSocketConnectionState.DISCONNECTING)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (isCurrent) ended(WebSocketConnectionState.DISCONNECTED)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (isCurrent) ended(WebSocketConnectionState.FAILED)
        }
    }

    companion object {
        private const val NORMAL_CLOSURE = 1000

        private const val RECONNECT_DELAY_MILLIS = 2_000L

        /**
         * Shared so that every client reuses one dispatcher and connection pool.
         */
        private val httpClient = OkHttpClient()
    }
}
