/*
 * Models a chat message as one abstract base with a subclass for each kind, and exposes the chat
 * through DyteChat, which sends every read and every send straight to the chat controller of the
 * shared controller container. Each subclass passes its own DyteMessageType to the base
 * constructor, so type always matches the concrete class. Unlike the poll, webinar and room
 * actions, these sends run on the caller's thread and return whatever the controller returns.
 */
package io.evbenor.core.feat

import android.net.Uri
import io.evbenor.core.controllers.IControllerContainer

enum class DyteMessageType { TEXT, IMAGE, FILE }

/**
 * A message of the meeting chat, with the participant who sent it.
 */
abstract class DyteChatMessage(
    val participant: DyteMeetingParticipant,
    val displayName: String,
    val read: Boolean,
    val pluginId: String?,
    val time: String,
    val type: DyteMessageType,
) {
    /**
     * It is read from the participant on every access rather than stored, so it always equals
     * participant.userId.
     */
    val userId: String
        get() = participant.userId
}

class DyteTextMessage(
    participant: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val message: String,
    time: String,
) : DyteChatMessage(participant, displayName, read, pluginId, time, DyteMessageType.TEXT)

class DyteImageMessage(
    participant: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val link: String,
    time: String,
) : DyteChatMessage(participant, displayName, read, pluginId, time, DyteMessageType.IMAGE)

class DyteFileMessage(
    participant: DyteMeetingParticipant,
    displayName: String,
    read: Boolean,
    pluginId: String?,
    val name: String,
    time: String,
    val link: String,
    val size: Long,
) : DyteChatMessage(participant, displayName, read, pluginId, time, DyteMessageType.FILE)

/**
 * The meeting chat: its messages, and sending text, files and images. A send that the preset
 * refuses throws UnsupportedOperationException.
 */
class DyteChat internal constructor(private val controllerContainer: IControllerContainer) {
    /**
     * Each read builds a fresh copy, so a list a caller holds does not change as messages arrive;
     * read it again after onChatUpdates.
     */
    val messages: List<DyteChatMessage>
        get() = controllerContainer.chatController.messages.toList()

    fun sendTextMessage(message: String) = controllerContainer.chatController.sendMessage(message)

    fun sendFileMessage(fileUri: Uri) = controllerContainer.chatController.sendFileMessage(fileUri)

    fun sendFileMessage(filePath: String) = controllerContainer.chatController.sendFileMessage(filePath)

    fun sendImageMessage(imageUri: Uri) = controllerContainer.chatController.sendImageMessage(imageUri)

    fun sendImageMessage(imagePath: String) = controllerContainer.chatController.sendImageMessage(imagePath)
}
