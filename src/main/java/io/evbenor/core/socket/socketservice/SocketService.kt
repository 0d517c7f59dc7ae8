/*
 * Declares a socket client whose events are identified by integers and carry optional raw bytes.
 * send returns nothing from the server, while requestResponse suspends until an answer or a
 * timeout. Listeners register per event number or for connection state changes.
 */
package io.evbenor.core.socket.socketservice

/**
 * Client of the socket service: numbered events carrying byte payloads, either pushed by the
 * server or answered by it.
 */
interface SocketService {
    suspend fun connect()
    suspend fun disconnect()
    suspend fun send(event: Int, payload: ByteArray?)

    /**
     * Returns the response payload, or null when there was none or the request failed. Throws
     * ResponseTimeoutException when no response came in time.
     */
    suspend fun requestResponse(event: Int, payload: ByteArray?): ByteArray?

    fun subscribe(event: Int, listener: SocketServiceEventListener)
    fun unsubscribe(event: Int, listener: SocketServiceEventListener)
    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)
    fun removeConnectionStateListener(listener: SocketServiceConnectionStateListener)
}
