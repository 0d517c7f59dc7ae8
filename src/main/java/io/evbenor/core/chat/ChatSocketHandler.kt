/*
 * Wraps the socket service for room chat. Sends are encoded ChatMessagePayloads on SEND_MESSAGE,
 * and history is one GET_MESSAGES request decoded into SocketChatMessages. Pushed MESSAGE_TO_ROOM
 * events pass through one fixed subscriber that decodes them and forwards them. Only one message
 * listener is held; setting another replaces it.
 */
package io.evbenor.core.chat

import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener

/**
 * Socket-service events of the room chat. Every payload is JSON bytes of ChatMessagePayload.
 */
internal object ChatSocketEvents {
    /** Request with no payload; the response is the room's history as a JSON array. */
    const val GET_MESSAGES = 2001

    /** Sent with one payload holding only type and content; not answered. */
    const val SEND_MESSAGE = 2002

    /** Pushed by the server to every peer in the room, sender included, for each new message. */
    const val MESSAGE_TO_ROOM = 2003
}

/**
 * Sends and loads room chat messages over the socket service and hands pushed messages to the
 * listener.
 */
internal class ChatSocketHandler(private val socketService: SocketService) {

    interface OnMessageListener {
        fun onMessageToRoom(message: SocketChatMessage)
    }

    /**
     * Volatile because it is written by the caller of setOnMessageListener and read on the thread
     * that delivers socket events.
     */
    @Volatile private var onMessageListener: OnMessageListener? = null

    /**
     * Undecodable payloads are dropped, so a bad message never reaches the socket thread.
     */
    private val roomMessageListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, payload: ByteArray?) {
            val message = try {
                // A null payload gives null. SerializationException extends
                // IllegalArgumentException, so malformed JSON lands in the catch. An unknown type
                // or missing content yields null from toSocketChatMessage.
                payload?.let { ChatMessagePayload.decode(it).toSocketChatMessage() }
            } catch (e: IllegalArgumentException) {
                null
            }
            if (message != null) onMessageListener?.onMessageToRoom(message)
        }
    }

    /**
     * Also subscribes again, since a socket-service disconnect drops every subscription.
     */
    fun setOnMessageListener(listener: OnMessageListener) {
        onMessageListener = listener
        // The same listener object is subscribed on every call.
        socketService.subscribe(ChatSocketEvents.MESSAGE_TO_ROOM, roomMessageListener)
    }

    /**
     * Throws IllegalStateException when no history came back, so callers keep what they have.
     * Messages of an unknown type are skipped.
     */
    suspend fun getChatMessages(): List<SocketChatMessage> {
        val payload = socketService.requestResponse(ChatSocketEvents.GET_MESSAGES, null)
                ?: throw IllegalStateException("no chat history received")
        // Malformed history throws IllegalArgumentException to the caller; items of an unknown
        // type or missing content are skipped while the order of the rest is kept.
        return ChatMessagePayload.decodeList(payload).mapNotNull { it.toSocketChatMessage() }
    }

    suspend fun sendTextMessage(message: String) {
        send(ChatMessagePayload(type = ChatMessagePayload.TYPE_TEXT, message = message))
    }

    suspend fun sendImageMessage(link: String) {
        send(ChatMessagePayload(type = ChatMessagePayload.TYPE_IMAGE, link = link))
    }

    suspend fun sendFileMessage(link: String, name: String, size: Long) {
        send(ChatMessagePayload(type = ChatMessagePayload.TYPE_FILE, link = link, name = name, size = size))
    }

    private suspend fun send(payload: ChatMessagePayload) {
        socketService.send(ChatSocketEvents.SEND_MESSAGE, payload.encode())
    }
}
