// Stand-in for the maker's websocket client listener and states (io.evbenor.sockrates.client), which are not available.
package io.evbenor.sockrates.client

import message.v1.SocketMessage

/**
 * Callbacks of a Sockrates client, called on its socket thread. Both do nothing by default, so a
 * listener overrides only what it needs.
 */
interface SockratesWSListener {
    fun onConnectionStateChanged(client: Sockrates, newState: WebSocketConnectionState) {}

    /**
     * Gets every message that is not the answer to a pending request.
     */
    fun onMessage(client: Sockrates, message: SocketMessage) {}
}

enum class WebSocketConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    FAILED
}
