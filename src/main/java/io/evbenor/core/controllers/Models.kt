/*
 * Plain data types for paging the participants' grid and for a webinar viewer's request to
 * present, plus the chat controller's contract. That contract loads messages, takes socket
 * payloads of many messages or of one, and sends text, file and image messages.
 */
package io.evbenor.core.controllers

import android.net.Uri
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel

/**
 * Pages of the participants' grid; pages are zero-based.
 */
data class GridInfo(
    val pageCount: Int,
    val currentPageNumber: Int,
    val isNextAvailable: Boolean,
    val isPrevAvailable: Boolean,
)

/**
 * A viewer who asked to present on the webinar stage.
 */
data class RequestToPresentParticipant(val id: String, val name: String, val requestToJoinType: String)

/**
 * File and image messages can each be sent from either an Android Uri or a file path.
 */
internal interface IChatController {
    val messages: List<DyteChatMessage>
    suspend fun loadChatMessages()
    fun handleChatMessages(dyteChatMessages: WebSocketChatMessagesModel)
    fun handleNewChatMessage(dyteChatMessage: WebSocketChatMessage)
    fun sendMessage(message: String)
    fun sendFileMessage(fileUri: Uri)
    fun sendFileMessage(filePath: String)
    fun sendImageMessage(imageUri: Uri)
    fun sendImageMessage(imagePath: String)
}
