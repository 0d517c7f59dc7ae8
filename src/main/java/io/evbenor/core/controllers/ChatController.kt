/*
 * Keeps the meeting's chat history and sends text, image and file messages for it. Incoming
 * messages arrive by three paths: loadChatMessages replaces the whole list with the history from
 * ChatSocketHandler, handleChatMessages and handleNewChatMessage convert WebSocketChatMessage
 * records by their numeric type code, and onMessageToRoom receives SocketChatMessage callbacks
 * once init has registered this controller as the listener. Every message is matched to its sender
 * in the joined participant list, and stored messages are announced through eventController. Image
 * and file sends check the preset permission, get a presigned URL, PUT the bytes with a lazily
 * built Ktor client and then post the download link over the socket, all on serialScope.
 */
package io.evbenor.core.controllers

import android.net.Uri

import io.evbenor.core.chat.ChatSocketHandler
import io.evbenor.core.chat.FileSocketChatMessage
import io.evbenor.core.chat.ImageSocketChatMessage
import io.evbenor.core.chat.SocketChatMessage
import io.evbenor.core.chat.TextSocketChatMessage
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.platform.PlatformFile
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.launch

internal class ChatController(
    controllerContainer: IControllerContainer,
    private val chatSocketHandler: ChatSocketHandler,
    private val presignedUrlApiService: PresignedUrlApiService,
) : BaseController(controllerContainer), IChatController, ChatSocketHandler.OnMessageListener {

    /**
     * The client is built on the first image or file upload, so a session that uploads nothing
     * never creates one.
     */
    private val httpClient: HttpClient by lazy { createPrivateHttpClient() }

    /**
     * Shared by every receive path: addMessage and onMessageToRoom append to it, and
     * loadChatMessages clears and refills it.
     */
    override val messages: ArrayList<DyteChatMessage> = arrayListOf()

    // region - LifeCycle
    override fun init() {
        // Must run before socket traffic starts; until the listener is set, onMessageToRoom is not
        // called and room messages are not stored.
        setOnMessageListener()
    }
    // end region

    // region - Connection
    private fun setOnMessageListener() {
        chatSocketHandler.setOnMessageListener(this)
    }

    override suspend fun loadChatMessages() {
        try {
            val messages = chatSocketHandler.getChatMessages()
            val dyteMessages = arrayListOf<DyteChatMessage>()
            for (message in messages) {
                // The per-message try keeps one bad record from dropping the rest. For example,
                // with 5 history messages where one sender has left, convertToDyteChatMessage
                // throws for that one, it is logged, and 4 are stored.
                try {
                    dyteMessages.add(convertToDyteChatMessage(message))
                } catch (e: Exception) {
                    controllerContainer.loggerController.traceError("ChatController parse message error: $e, $message")
                }
            }
            // Clearing first means a repeated load replaces the history instead of duplicating it.
            this.messages.clear()
            this.messages.addAll(dyteMessages)
            // An empty history fires no event, but the list is still cleared.
            if (dyteMessages.isNotEmpty()) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingMessagesReceived(dyteMessages),
                )
            }
        } catch (e: Exception) {
            // Reached when getChatMessages itself fails; the stored list is then left as it was.
            controllerContainer.loggerController.traceError("ChatController loadChatMessages error: $e")
        }
    }
    // end region

    override fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel) {
        // A null messages list does nothing. Each converted message fires its own
        // OnNewMeetingMessageReceived rather than one batch event.
        dyteChatMessages.messages?.forEach { webSocketChatMessage ->
            val dyteChatMessage = addMessage(webSocketChatMessage)
            if (dyteChatMessage != null) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnNewMeetingMessageReceived(dyteChatMessage),
                )
            }
        }
    }

    override fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage) {
        val message = addMessage(dyteChatMessage)
        if (message != null) {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnNewMeetingMessageReceived(message),
            )
        }
    }

    override fun onMessageToRoom(message: SocketChatMessage) {
        try {
            // Throws when the sender is not in the joined list, in which case nothing is stored
            // and no event fires.
            val chatMessage = convertToDyteChatMessage(message)
            messages.add(chatMessage)
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnNewMeetingMessageReceived(chatMessage),
            )
        } catch (e: Exception) {
            controllerContainer.loggerController.traceError("ChatController parse message error: $e, $message")
        }
    }

    /**
     * Stores the message itself, so callers only need to fire the event when the result is
     * non-null.
     */
    private fun addMessage(chatMessage: WebSocketChatMessage): DyteChatMessage? {
        var message: DyteChatMessage? = null
        val participant =
            controllerContainer.participantController.meetingRoomParticipants.joined.find { it.userId == chatMessage.userId }
                ?: return null
        // Type codes: 0 is text, 1 is image, 2 is file. Any other code, or a sender who is not in
        // the joined list, returns null, so nothing is stored and no event is fired.
        when (chatMessage.type) {
            // text message
            0 -> {
                // A text record needs a non-null message and time. requireNotNull and !! throw
                // here, nothing in this method catches them, and inside handleChatMessages such a
                // throw ends the forEach, so later messages in that batch are not processed.
                message = DyteTextMessage(
                    participant,
                    chatMessage.displayName,
                    false,
                    null,
                    requireNotNull(chatMessage.message),
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        chatMessage.time!!,
                    ),
                )
                this.messages.add(message)
            }

            // image message
            1 -> {
                // A missing link becomes an empty string rather than rejecting the message, but
                // time must still be non-null.
                message = DyteImageMessage(
                    participant,
                    chatMessage.displayName,
                    false,
                    null,
                    chatMessage.link ?: "",
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        chatMessage.time!!,
                    ),
                )
                this.messages.add(message)
            }

            // file message
            2 -> {
                // Missing name and link default to empty strings and a missing size defaults to 0,
                // so a record with only type, userId and time still produces a file message.
                message = DyteFileMessage(
                    participant,
                    chatMessage.displayName,
                    false,
                    null,
                    chatMessage.name ?: "",
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        chatMessage.time!!,
                    ),
                    chatMessage.link ?: "",
                    chatMessage.size ?: 0,
                )
                this.messages.add(message)
            }

            else -> {
                // message stays null here, so the caller fires no event.
                controllerContainer.loggerController.traceError("message type not supported $chatMessage")
            }
        }
        return message
    }

    override fun sendMessage(message: String) {
        controllerContainer.loggerController.traceLog("DyteChat : sendMessage")
        // The permission check throws to the caller at once, but the send itself runs later on
        // serialScope, so socket errors are not reported back from this method.
        if (!controllerContainer.presetController.canSendChatText()) {
            throw UnsupportedOperationException("not allowed to send text message")
        } else {
            serialScope.launch {
                chatSocketHandler.sendTextMessage(message)
            }
        }
    }

    override fun sendFileMessage(fileUri: Uri) {
        controllerContainer.loggerController.traceLog("DyteChat : sendFileMessage")
        if (!controllerContainer.presetController.canSendChatFile()) {
            throw UnsupportedOperationException("not allowed to send file message")
        } else {
            // Resolving the Uri yields null when the file is missing or unreadable, and that
            // becomes a plain Exception thrown to the caller.
            val platformFile =
                controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(fileUri)
                    ?: throw Exception("Requested file doesn't exist or is missing read permission")
            sendFileMessageInternal(platformFile)
        }
    }

    override fun sendFileMessage(filePath: String) {
        if (!controllerContainer.presetController.canSendChatFile()) {
            throw UnsupportedOperationException("not allowed to send file message")
        } else {
            val platformFile =
                controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(filePath)
                    ?: throw Exception("Requested file doesn't exist or is missing read permission")
            sendFileMessageInternal(platformFile)
        }
    }

    override fun sendImageMessage(imageUri: Uri) {
        controllerContainer.loggerController.traceLog("DyteChat : sendImageMessage")
        // Image sends are gated by the same file permission as file sends.
        if (!controllerContainer.presetController.canSendChatFile()) {
            throw UnsupportedOperationException("not allowed to send file message")
        } else {
            val file =
                controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(imageUri)
                    ?: throw Exception("Requested image doesn't exist or is missing read permission")
            sendImageMessageInternal(file)
        }
    }

    override fun sendImageMessage(imagePath: String) {
        controllerContainer.loggerController.traceLog("DyteChat : sendImageMessage")
        if (!controllerContainer.presetController.canSendChatFile()) {
            throw UnsupportedOperationException("not allowed to send image message")
        } else {
            val file =
                controllerContainer.platformUtilsProvider.platformUtils.getPlatformFile(imagePath)
                    ?: throw Exception("Requested image doesn't exist or is missing read permission")
            sendImageMessageInternal(file)
        }
    }

    private fun sendImageMessageInternal(file: PlatformFile) {
        // The type check runs before the coroutine starts, so a non-JPEG or non-PNG image throws
        // straight to the caller. The match is an exact string comparison against
        // ACCEPTED_IMAGE_TYPES.
        if (file.mimeType !in ACCEPTED_IMAGE_TYPES) {
            throw UnsupportedOperationException("Unsupported image file found -> ${file.mimeType}")
        }
        serialScope.launch {
            val presignedUrl = presignedUrlApiService.getPresignedUrl2(
                fileName = file.name,
                roomUuid = controllerContainer.metaController.roomUuid,
            )
            val putLocation = presignedUrl?.data?.putLocation
            val getLocation = presignedUrl?.data?.getLocation
            // Both locations are required, and an empty or blank string counts as missing.
            if (putLocation.isNullOrBlank() || getLocation.isNullOrBlank()) {
                // This throw happens inside the launched coroutine, so it does not reach the
                // caller of sendImageMessage.
                throw Exception("Failed to upload image")
            }
            val uploadImageResponse =
                httpClient.preparePut(putLocation) {
                    // Unlike the file upload, this PUT sets no Content-Type header.
                    setBody(file.content)
                }.execute()
            // Only status 200 counts as success. A 201 or 204 reply goes to the failure branch and
            // no chat message is sent.
            if (uploadImageResponse.status.value == HttpStatusCode.OK.value) {
                // Peers receive the get location, not the upload URL, so they download from the
                // presigned read link.
                chatSocketHandler.sendImageMessage(getLocation)
            } else {
                throw Exception("Failed to upload image")
            }
        }
    }

    private fun sendFileMessageInternal(file: PlatformFile) {
        serialScope.launch {
            val presignedUrl = presignedUrlApiService.getPresignedUrl2(
                fileName = file.name,
                roomUuid = controllerContainer.metaController.roomUuid,
            )
            val putLocation = presignedUrl?.data?.putLocation
            val getLocation = presignedUrl?.data?.getLocation
            // Same contract as the image path: missing or blank locations abort the upload inside
            // the coroutine.
            if (putLocation.isNullOrBlank() || getLocation.isNullOrBlank()) {
                throw Exception("Failed to upload file")
            }
            val uploadFileResponse =
                httpClient.preparePut(putLocation) {
                    // The stored object takes the file's own MIME type, so any file type is
                    // accepted here.
                    header(HttpHeaders.ContentType, file.mimeType)
                    setBody(file.content)
                }.execute()
            if (uploadFileResponse.status.value == HttpStatusCode.OK.value) {
                // Name and size travel with the link so receivers can show them before
                // downloading.
                chatSocketHandler.sendFileMessage(getLocation, file.name, file.size)
            } else {
                throw Exception("Failed to upload file")
            }
        }
    }

    // region - Ktor Upload
    private fun createPrivateHttpClient(): HttpClient {
        return HttpClient {
            // Ktor's request logging is routed into the SDK's own trace log.
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        controllerContainer.loggerController.traceLog(message)
                    }
                }
            }
            install(ContentNegotiation) {
                json()
            }
            // The timeout plugin is installed with no timeout values set in its block.
            install(HttpTimeout) {
            }
        }
    }
    // endregion

    private fun convertToDyteChatMessage(socketChatMessage: SocketChatMessage): DyteChatMessage {
        // The !! throws NullPointerException when the sender is not joined. loadChatMessages and
        // onMessageToRoom both catch this and skip the message.
        val participant =
            controllerContainer.participantController.meetingRoomParticipants.joined.find { it.userId == socketChatMessage.userId }!!
        // The when has no else branch, so as an expression it compiles only because these three
        // cases cover every SocketChatMessage subtype.
        return when (socketChatMessage) {
            is TextSocketChatMessage -> {
                // read and pluginId come from the socket message here, whereas addMessage always
                // passes false and null.
                DyteTextMessage(
                    participant,
                    socketChatMessage.displayName,
                    socketChatMessage.read,
                    socketChatMessage.pluginId,
                    socketChatMessage.message,
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        socketChatMessage.time,
                    ),
                )
            }

            is ImageSocketChatMessage -> {
                DyteImageMessage(
                    participant,
                    socketChatMessage.displayName,
                    socketChatMessage.read,
                    socketChatMessage.pluginId,
                    socketChatMessage.link,
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        socketChatMessage.time,
                    ),
                )
            }

            is FileSocketChatMessage -> {
                DyteFileMessage(
                    participant,
                    socketChatMessage.displayName,
                    socketChatMessage.read,
                    socketChatMessage.pluginId,
                    socketChatMessage.name,
                    controllerContainer.platformUtilsProvider.platformUtils.getUserDisplayableTime(
                        socketChatMessage.time,
                    ),
                    socketChatMessage.link,
                    socketChatMessage.size,
                )
            }
        }
    }

    companion object {
        /**
         * Only these two MIME types pass sendImageMessageInternal's check. File sends do not
         * consult this list.
         */
        private val ACCEPTED_IMAGE_TYPES: List<String> =
            listOf(
                "image/jpeg",
                "image/png",
            )
    }
}
