/*
 * Keeps the meeting's plugin list, fetched once from the API, and tracks which plugins are active
 * from enable and disable pushes or from the room state. Pushes for a plugin are wrapped and
 * passed both to that plugin and to event listeners. Messages that a plugin page sends are stamped
 * with its id and forwarded to the room socket. Activating or deactivating only sends a request
 * after the preset check; isActive changes only in the enable and disable handlers.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The meeting's plugins: the list from the API, which are active in the room, and the messages
 * between a plugin's page and the room socket.
 */
internal class PluginsController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPluginsController {

    /**
     * Mutated by loading and read by the getters below, which hand out copies or filtered lists,
     * never this list.
     */
    private val plugins = arrayListOf<DytePlugin>()

    override val allPlugins: List<DytePlugin>
        get() = plugins.toList()
    override val activePlugins: List<DytePlugin>
        get() = plugins.filter { it.isActive }

    override fun init() {
        // Runs on serialScope. A failure is only logged, which leaves the list empty, so the next
        // enable push tries the load again.
        serialScope.launch {
            try {
                loadPlugins()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("error in getting plugins " + e.message)
            }
        }
    }

    private suspend fun loadPlugins() {
        // A non-empty list counts as loaded; if the API returns no plugins, every later call
        // fetches them again.
        if (plugins.isNotEmpty()) return
        controllerContainer.apiClient.getPlugins().plugins.forEach {
            plugins.add(DytePlugin(it.id, it.name, it.description, it.picture, it.baseURL, controllerContainer))
        }
    }

    /**
     * Returns the first plugin with the id, or null, in which case the callers below ignore the
     * push for that plugin.
     */
    private fun find(id: String) = plugins.firstOrNull { it.id == id }

    /**
     * The plugin list may still be loading when the first push arrives, so it is loaded here too.
     */
    override suspend fun onEnablePlugin(payload: WebSocketPluginEnabled) {
        loadPlugins()
        find(payload.id)?.let {
            it.isActive = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginActivated(it))
        }
    }

    override fun onDisablePlugin(payload: WebSocketPluginDisabled) {
        find(payload.id)?.let {
            it.isActive = false
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginDeactivated(it))
        }
    }

    override fun onPluginSocketEvent(type: String, payload: WebSocketPluginEvent) {
        // Wrapped as {type, id, data}, with JsonNull when the push has no data; listeners get it
        // even when no plugin matches the id.
        val message = JsonObject(
            mapOf("type" to JsonPrimitive(type), "id" to JsonPrimitive(payload.id), "data" to (payload.data ?: JsonNull))
        )
        find(payload.id)?.submitEvent(message)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginMessage(message))
    }

    /**
     * The page writes its own room socket message ({"type", "payload"}); it goes out as it is, its
     * payload marked with the plugin's id.
     */
    override suspend fun onPluginWebViewMessage(pluginId: String, message: JsonObject) {
        // With pluginId p, {type: x, payload: {a: 1}} leaves as {type: x, payload: {a: 1, id: p}}.
        // A missing or non-object payload becomes {id: p}, and an id already in the payload is
        // replaced.
        val payload = (message["payload"] as? JsonObject ?: JsonObject(mapOf())) + ("id" to JsonPrimitive(pluginId))
        controllerContainer.socketController.sendMessageSyncGeneric(JsonObject(message + ("payload" to JsonObject(payload))))
    }

    override suspend fun activatePlugin(plugin: DytePlugin) {
        // Throws before anything is sent, so nothing goes to the socket without the preset's
        // launch right.
        if (!controllerContainer.presetController.canLaunchPlugins()) {
            throw UnsupportedOperationException("not allowed to launch plugins")
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ENABLE_PLUGIN, JsonObject(mapOf("id" to JsonPrimitive(plugin.id)))
        )
    }

    override suspend fun deactivatePlugin(plugin: DytePlugin) {
        if (!controllerContainer.presetController.canLaunchPlugins()) {
            throw UnsupportedOperationException("not allowed to close plugins")
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.DISABLE_PLUGIN, JsonObject(mapOf("id" to JsonPrimitive(plugin.id)))
        )
    }

    override suspend fun handleRoomState(roomState: WebSocketRoomStateModel) {
        // Each plugin listed in the room state goes through onEnablePlugin, so each one fires
        // OnPluginActivated; a missing room state or plugin list does nothing.
        roomState.roomState?.plugins?.forEach { onEnablePlugin(it) }
    }

    override fun onPluginFileRequest(plugin: DytePlugin) {
        // Only raises the event; nothing is read or sent here.
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPluginFileRequest(plugin))
    }
}
