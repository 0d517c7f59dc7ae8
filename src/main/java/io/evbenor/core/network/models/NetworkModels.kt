/*
 * Decoded shapes of the ICE server, room node and plugin answers, with defaults for the fields
 * that may be missing.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * urls is a single string here; username and credential may be absent.
 */
@Serializable
data class IceServerData(
    val urls: String,
    val username: String? = null,
    val credential: String? = null,
)

@Serializable
internal data class IceServersResponse(val iceServers: List<IceServerData>? = null)

/**
 * Where the room's socket server is, and the room's title.
 */
@Serializable
internal data class RoomNodeData(val title: String = "", val roomNodeLink: String? = null)

/**
 * id, name and baseURL must be present. A plugin missing description or picture gets empty
 * strings.
 */
@Serializable
internal data class PluginData(
    val id: String,
    val name: String,
    val description: String = "",
    val picture: String = "",
    val baseURL: String,
)

/**
 * A missing plugins key decodes to an empty list.
 */
@Serializable
internal data class PluginsResponse(val plugins: List<PluginData> = listOf())
