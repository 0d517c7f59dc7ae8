// Stand-in for the maker's socket-service server: the room chat part of its websocket endpoint,
// to be mounted in the test Ktor server at webSocket("/ws").
package io.evbenor.stubserver

import io.evbenor.core.chat.ChatMessagePayload
import io.evbenor.core.chat.ChatSocketEvents
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.ClosedSendChannelException
import message.v1.SocketMessage
import okio.ByteString

/**
 * The peer an auth token belongs to.
 */
data class ServicePeer(val userId: String, val displayName: String)

/**
 * Keeps each room's chat in memory. Answers ChatSocketEvents.GET_MESSAGES with the history under
 * the request's id, and on ChatSocketEvents.SEND_MESSAGE stores the message, stamped with the
 * sender's userId, displayName and the current time in ms, and pushes it as MESSAGE_TO_ROOM to
 * every peer of the room, the sender too, since the client does not add its own messages. Other
 * events are not answered.
 */
class SocketServiceHub(private val resolvePeer: (authToken: String) -> ServicePeer?) {

    private class Room {
        val sessions = CopyOnWriteArrayList<DefaultWebSocketServerSession>()
        val messages = mutableListOf<ChatMessagePayload>()
    }

    private val rooms = ConcurrentHashMap<String, Room>()

    /**
     * Serves one socket until it closes. Reads roomID, peerID and authToken from the query and
     * closes the socket when one is missing or the token is refused.
     */
    suspend fun handle(session: DefaultWebSocketServerSession) {
        val query = session.call.request.queryParameters
        val roomId = query["roomID"]
        val peer = query["authToken"]?.let(resolvePeer)
        if (roomId == null || query["peerID"] == null || peer == null) {
            session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unknown peer"))
            return
        }
        val room = rooms.computeIfAbsent(roomId) { Room() }
        room.sessions.add(session)
        try {
            for (frame in session.incoming) {
                if (frame !is Frame.Text) continue
                val message = try {
                    SocketMessage.decode(frame.readText())
                } catch (e: IllegalArgumentException) {
                    continue
                }
                when (message.event) {
                    ChatSocketEvents.GET_MESSAGES -> {
                        val history = synchronized(room) { room.messages.toList() }
                        session.sendMessage(message.copy(payload = ChatMessagePayload.encodeList(history).toByteString()))
                    }
                    ChatSocketEvents.SEND_MESSAGE -> storeAndPush(room, peer, message)
                }
            }
        } finally {
            room.sessions.remove(session)
        }
    }

    private suspend fun storeAndPush(room: Room, peer: ServicePeer, message: SocketMessage) {
        val sent = try {
            ChatMessagePayload.decode(message.payload?.toByteArray() ?: return)
        } catch (e: IllegalArgumentException) {
            return
        }
        val stored = sent.copy(userId = peer.userId, displayName = peer.displayName, read = false, time = System.currentTimeMillis())
        synchronized(room) { room.messages.add(stored) }
        val push = SocketMessage(ChatSocketEvents.MESSAGE_TO_ROOM, null, stored.encode().toByteString())
        for (session in room.sessions) {
            try {
                session.sendMessage(push)
            } catch (e: ClosedSendChannelException) {
                // That socket is closing, so it leaves the room now.
                room.sessions.remove(session)
            }
        }
    }

    private suspend fun DefaultWebSocketServerSession.sendMessage(message: SocketMessage) {
        outgoing.send(Frame.Text(message.encode()))
    }

    private fun ByteArray.toByteString(): ByteString = ByteString.of(*this)
}
