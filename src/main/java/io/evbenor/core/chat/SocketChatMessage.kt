/*
 * Turns chat wire bytes into typed messages and back. Decoding runs bytes through a lenient Json
 * into the flat ChatMessagePayload. Then toSocketChatMessage picks the subclass by type and drops
 * payloads missing that type's content. Outgoing payloads are encoded the same way. The sealed
 * class lets readers switch over the three kinds exhaustively.
 */
package io.evbenor.core.chat

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A room chat message from the socket service. [time] is the server's time of the message in ms.
 */
sealed class SocketChatMessage {
    abstract val userId: String
    abstract val displayName: String
    abstract val read: Boolean
    abstract val pluginId: String?
    abstract val time: Long
}

data class TextSocketChatMessage(
    override val userId: String,
    override val displayName: String,
    override val read: Boolean,
    override val pluginId: String?,
    override val time: Long,
    val message: String,
) : SocketChatMessage()

data class ImageSocketChatMessage(
    override val userId: String,
    override val displayName: String,
    override val read: Boolean,
    override val pluginId: String?,
    override val time: Long,
    val link: String,
) : SocketChatMessage()

data class FileSocketChatMessage(
    override val userId: String,
    override val displayName: String,
    override val read: Boolean,
    override val pluginId: String?,
    override val time: Long,
    val name: String,
    val link: String,
    val size: Long,
) : SocketChatMessage()

/**
 * Wire form of one chat message: UTF-8 JSON such as {"type":0,"userId":"u1","displayName":"Ann",
 * "time":1700000000000,"message":"hi"}. [type] is 0 text, 1 image, 2 file. A client sends only the
 * type and content; the server fills in userId, displayName and time.
 */
@Serializable
internal data class ChatMessagePayload(
    val type: Int,
    val userId: String = "",
    val displayName: String = "",
    val read: Boolean = false,
    val pluginId: String? = null,
    val time: Long = 0,
    val message: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
) {
    /**
     * Json leaves out properties still at their defaults unless encodeDefaults is set, so a sent
     * text payload encodes as {"type":0,"message":"hi"} and the server-filled fields stay absent.
     */
    fun encode(): ByteArray = json.encodeToString(serializer(), this).encodeToByteArray()

    /**
     * Returns null for an unknown type or a message missing its content.
     */
    fun toSocketChatMessage(): SocketChatMessage? = when (type) {
        TYPE_TEXT -> message?.let { TextSocketChatMessage(userId, displayName, read, pluginId, time, it) }
        TYPE_IMAGE -> link?.let { ImageSocketChatMessage(userId, displayName, read, pluginId, time, it) }
        TYPE_FILE -> if (name != null && link != null) {
            // A file needs both name and link; a missing size becomes 0, so
            // {"type":2,"name":"a.pdf","link":"x"} yields a file of size 0.
            FileSocketChatMessage(userId, displayName, read, pluginId, time, name, link, size ?: 0)
        } else {
            null
        }
        else -> null
    }

    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_FILE = 2

        /**
         * ignoreUnknownKeys lets extra server fields pass. A missing field takes its default,
         * except type, which has none, so its absence fails decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * One list serializer serves both encoding and decoding of histories.
         */
        private val listSerializer = ListSerializer(serializer())

        /**
         * The decode functions throw IllegalArgumentException for bytes that are not a payload.
         */
        fun decode(bytes: ByteArray): ChatMessagePayload = json.decodeFromString(serializer(), bytes.decodeToString())

        /**
         * A chat history is a JSON array of payloads, oldest first.
         */
        fun encodeList(messages: List<ChatMessagePayload>): ByteArray =
            json.encodeToString(listSerializer, messages).encodeToByteArray()

        fun decodeList(bytes: ByteArray): List<ChatMessagePayload> =
            json.decodeFromString(listSerializer, bytes.decodeToString())
    }
}
