/*
 * One listener can serve several subscribed events, and the event argument tells them apart.
 */
package io.evbenor.core.socket.socketservice

/**
 * Gets the server-pushed messages of the events it is subscribed to.
 */
interface SocketServiceEventListener {
    fun onEvent(event: Int, payload: ByteArray?)
}
