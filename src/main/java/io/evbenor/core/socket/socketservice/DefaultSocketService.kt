/*
 * Wraps a Sockrates WebSocket client for one peer in one room and turns its callbacks into
 * per-event and connection-state listener notifications. The constructor builds the connection URL
 * and a client with auto-reconnect turned off. connect registers a single callback that routes
 * incoming messages by event number to subscribers and maps client states to
 * SocketServiceConnectionState. connect, disconnect, send and requestResponse switch to
 * workContext, while subscribe and the listener-set methods run on the caller's thread. disconnect
 * also empties both listener collections, so subscriptions must be registered again after a
 * disconnect.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.RequestResponseFailureReason
import io.evbenor.sockrates.client.Sockrates
import io.evbenor.sockrates.client.SockratesConfiguration
import io.evbenor.sockrates.client.SockratesResult
import io.evbenor.sockrates.client.SockratesWSListener
import io.evbenor.sockrates.client.WebSocketConnectionState

import kotlin.random.Random

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import message.v1.SocketMessage

class DefaultSocketService(
        baseUrl: String,
        private val peerId: String,
        roomName: String,
        authToken: String,
        private val workContext: CoroutineDispatcher = Dispatchers.Default) : SocketService {

    /**
     * Keyed by event number; a key stays in the map with an empty set after its last listener is
     * unsubscribed, which notifyEventSubscribers skips.
     */
    private val activeEventListeners = HashMap<Int, MutableSet<SocketServiceEventListener>>()

    private val connectionStateListeners = mutableSetOf<SocketServiceConnectionStateListener>()

    private val url: String

    private val wsClient: Sockrates

    init {
        url = createSocketServiceUrl(baseUrl, peerId, roomName, authToken)
        val socketConfig = SockratesConfiguration(
                isAutoReconnectEnabled = false
        )
        // Because auto-reconnect is disabled, a dropped connection is only reported to the state
        // listeners, and getting back online is left to a new connect call.
        wsClient = Sockrates(url, socketConfig)
    }

    override suspend fun connect() {
        withContext(workContext) {
            wsClient.connect(object : SockratesWSListener {
                override fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {
                    super.onConnectionStateChanged(client, newState)
                    try {
                        val connectionState = SocketServiceConnectionState.createFromSockratesConnectionState(newState)
                        notifyConnectionStateListeners(connectionState)
                    } catch (e: IllegalArgumentException) {
                        // no-op: states without a matching SocketServiceConnectionState are ignored
                    }
                }

                override fun onMessage(client: Sockrates, message: SocketMessage) {
                    super.onMessage(client, message)
                    notifyEventSubscribers(message)
                }
            })
        }
    }

    override suspend fun disconnect() {
        withContext(workContext) {
            wsClient.disconnect()
            // Listeners are cleared only after the client disconnect call returns, so state
            // changes that the client reports during that call can still reach the registered
            // listeners.
            clear()
        }

    }

    override suspend fun send(event: Int, payload: ByteArray?) {
        withContext(workContext) {
            // A peerId of "p1" yields ids such as "p1-a7x0q", so the id names the sending peer.
            val messageId = generateMessageId(peerId)
            wsClient.send(event, messageId, payload)
        }
    }

    override suspend fun requestResponse(event: Int, payload: ByteArray?): ByteArray? {
        return withContext(workContext) {
            val messageId = generateMessageId(peerId)
            // Only a timeout throws. A missing connection or any other failure returns null, the
            // same value as a successful response with no payload, so null alone does not tell the
            // caller which of these happened.
            when (val response = wsClient.requestResponse(event, messageId, payload)) {
                is SockratesResult.Success -> {
                    response.value.payload?.toByteArray()
                }
                is SockratesResult.Failure -> {
                    when (val reason = response.reason) {
                        is RequestResponseFailureReason.ResponseTimeout -> {
                            throw ResponseTimeoutException("SocketService response timeout after ${reason.timeoutInMillis}ms")
                        }
                        is RequestResponseFailureReason.SocketNotConnected -> {
                            // no-op
                            null
                        }
                        is RequestResponseFailureReason.Other -> {
                            // no-op
                            null
                        }
                    }
                }
            }
        }
    }

    /**
     * The listeners are kept in a set, so subscribing the same listener twice for one event
     * registers it once, and a single unsubscribe removes it.
     */
    override fun subscribe(event: Int, listener: SocketServiceEventListener) {
        val existingEventListeners = activeEventListeners[event]
        if (existingEventListeners == null) {
            val newEventListenersSet = mutableSetOf<SocketServiceEventListener>()
            newEventListenersSet.add(listener)
            activeEventListeners[event] = newEventListenersSet
        } else {
            existingEventListeners.add(listener)
        }
    }

    /**
     * Unknown events or listeners are ignored. The event key is kept even when its set becomes
     * empty.
     */
    override fun unsubscribe(event: Int, listener: SocketServiceEventListener) {
        val existingEventListeners = activeEventListeners[event]
        existingEventListeners?.remove(listener)
    }

    override fun addConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.add(listener)
    }

    override fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener) {
        connectionStateListeners.remove(listener)
    }

    internal fun notifyEventSubscribers(socketMessage: SocketMessage) {
        // This return covers messages that arrive while no event has ever been subscribed, or
        // after clear.
        if (activeEventListeners.isEmpty()) return
        activeEventListeners[socketMessage.event]?.let { eventListeners ->
            if (eventListeners.isEmpty()) return@let
            eventListeners.forEach { listener ->
                listener.onEvent(socketMessage.event, socketMessage.payload?.toByteArray())
            }
        }
    }

    internal fun notifyConnectionStateListeners(connectionState: SocketServiceConnectionState) {
        connectionStateListeners.forEach { listener ->
            listener.onConnectionStateChanged(connectionState)
        }
    }

    private fun clear() {
        activeEventListeners.clear()
        connectionStateListeners.clear()
    }

    companion object {
        private val characterSet = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
            'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
            'u', 'v', 'w', 'x', 'y', 'z'
        )

        /**
         * With baseUrl "B", room "r1", peer "p1" and token "t", this builds
         * "B/ws?roomID=r1&peerID=p1&authToken=t". The values are inserted exactly as passed, with
         * no escaping.
         */
        private fun createSocketServiceUrl(baseUrl: String, peerId: String, roomName: String, authToken: String) = "$baseUrl/ws?roomID=$roomName&peerID=$peerId&authToken=$authToken"

        private fun generateMessageId(peerId: String): String {
            val randomSuffix = generateRandomString(5)
            return "$peerId-${randomSuffix}"
        }

        /**
         * Each pick is uniform over the 36 characters, so five picks give 36^5 = 60,466,176
         * possible suffixes. Ids are not checked against earlier ones.
         */
        private fun generateRandomString(idLength: Int = 5): String {
            val idBuilder = StringBuilder()
            var randomIndex = 0
            repeat(idLength) {
                // nextInt(36) returns 0 to 35, which is always a valid index into characterSet.
                randomIndex = Random.nextInt(characterSet.size)
                idBuilder.append(characterSet[randomIndex])
            }

            return idBuilder.toString()
        }
    }

}
