/*
 * Declares plugin management: socket payloads enable and disable plugins and route events to them,
 * webview messages arrive as JSON objects keyed by plugin id, and room state feeds
 * handleRoomState. allPlugins and activePlugins expose the full list and the active ones to
 * callers.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

import kotlinx.serialization.json.JsonObject

internal interface IPluginsController {

    val allPlugins: List<DytePlugin>
    val activePlugins: List<DytePlugin>

    suspend fun onEnablePlugin(payload: WebSocketPluginEnabled)
    fun onDisablePlugin(payload: WebSocketPluginDisabled)
    fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent)
    suspend fun onPluginWebViewMessage(pluginId: String, message: JsonObject)

    /**
     * The Throws annotation lets Java callers catch failures from activation and deactivation as
     * checked exceptions.
     */
    @Throws(Exception::class)
    suspend fun activatePlugin(plugin: DytePlugin)

    @Throws(Exception::class)
    suspend fun deactivatePlugin(plugin: DytePlugin)
    suspend fun handleRoomState(roomState: WebSocketRoomStateModel)

    fun onPluginFileRequest(plugin: DytePlugin)
}
