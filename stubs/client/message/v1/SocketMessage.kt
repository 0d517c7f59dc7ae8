// Stand-in for the maker's socket message type message.v1.SocketMessage, which is not available.
package message.v1

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okio.ByteString

/**
 * One message on the socket service. On the wire it is a single websocket text frame holding JSON,
 * such as {"event":2001,"id":"p1-a9k0z","payload":"aGk="}: [payload] is base64, and a null [id] or
 * [payload] is left out.
 */
data class SocketMessage(val event: Int, val id: String?, val payload: ByteString?) {

    fun encode(): String = Json.encodeToString(Frame.serializer(), Frame(event, id, payload?.base64()))

    @Serializable
    private class Frame(val event: Int, val id: String? = null, val payload: String? = null)

    companion object {
        /**
         * Throws IllegalArgumentException for text that is not a frame.
         */
        fun decode(text: String): SocketMessage {
            val frame = Json.decodeFromString(Frame.serializer(), text)
            val payload = frame.payload?.let {
                requireNotNull(ByteString.decodeBase64(it)) { "payload is not base64" }
            }
            return SocketMessage(frame.event, frame.id, payload)
        }
    }
}
