/*
 * Callback through which the socket service reports each connection state change.
 */
package io.evbenor.core.socket.socketservice

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(state: SocketServiceConnectionState)
}
