/*
 * sendMessage and sendMessageSyncGeneric return a nullable String, sendMessageAsync returns
 * nothing, and disconnect is the only call that does not suspend.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal interface ISocketController {
    suspend fun sendMessage(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?): String?
    suspend fun sendMessageAsync(outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?)
    suspend fun sendMessageSyncGeneric(payload: JsonObject): String?
    fun disconnect()
}
