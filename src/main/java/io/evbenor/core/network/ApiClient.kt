/*
 * Fetches the participant, preset, room node, ICE server and plugin data. Each is a GET through
 * BaseApiService.call, which decodes the JSON body into the named type and throws on a non-2xx
 * status.
 */
package io.evbenor.core.network

import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.models.IceServersResponse
import io.evbenor.core.network.models.PluginsResponse
import io.evbenor.core.network.models.RoomNodeData

/**
 * The meeting backend's REST API, for the participant the auth token names.
 */
internal class ApiClient(baseUrl: String, authToken: String) : BaseApiService(baseUrl, authToken) {
    suspend fun getParticipantInfo(): ParticipantInfo = call("/v2/participant")

    suspend fun getPresetInfo(): PresetInfo = call("/v2/preset")

    suspend fun getRoomNodeData(): RoomNodeData = call("/v2/room-node")

    suspend fun getICEServers(): IceServersResponse = call("/v2/ice-servers")

    suspend fun getPlugins(): PluginsResponse = call("/v2/plugins")
}
