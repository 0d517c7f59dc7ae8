/*
 * Translates the sockrates client's connection state into the socket service's own four states.
 * The when covers every sockrates value, so adding a value there stops this from compiling until
 * it is mapped. DISCONNECTING is the only value that throws instead of mapping.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.WebSocketConnectionState

enum class SocketServiceConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED;

    companion object {
        /**
         * Throws IllegalArgumentException for DISCONNECTING, which has no match: listeners hear
         * of a closing socket once it is DISCONNECTED.
         */
        fun createFromSockratesConnectionState(state: WebSocketConnectionState): SocketServiceConnectionState =
            when (state) {
                WebSocketConnectionState.CONNECTING -> CONNECTING
                WebSocketConnectionState.CONNECTED -> CONNECTED
                WebSocketConnectionState.DISCONNECTED -> DISCONNECTED
                WebSocketConnectionState.FAILED -> FAILED
                WebSocketConnectionState.DISCONNECTING -> throw IllegalArgumentException("no socket service state for $state")
            }
    }
}
