/*
 * Declares the request bodies for creating a WebRTC transport and for joining the room, along with
 * the shapes of the server's answers. These answers are the transport parameters, the router
 * capabilities, the join result and the room state with its peers and enabled plugins. Inbound
 * types are reused, so answers and pushes share one shape.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Requests of the join sequence and the server's answers to them.
 */

@Serializable
data class CreateWebRTCTransportPayloadRequestModel(
    val forceTcp: Boolean,
    val producing: Boolean,
    val consuming: Boolean,
)

/**
 * A mutable class rather than a data class: its properties are assigned one by one after
 * construction, and it has no value equality.
 */
@Serializable
class JoinRoomPayloadRequestModel {
    var device: Device? = null
    var displayName: String? = null
    var audioMuted: Boolean? = null
    var rtpCapabilities: RouterCapabilitiesModel? = null
}

@Serializable
data class RouterCapabilitiesModel(
    val codecs: JsonElement? = null,
    val headerExtensions: JsonElement? = null,
) : BasePayloadModel()

@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: JsonElement? = null,
    val iceCandidates: JsonElement? = null,
    val dtlsParameters: JsonElement? = null,
) : BasePayloadModel()

@Serializable
data class WebSocketJoinRoomModel(
    val waitlisted: Boolean? = null,
    val startedAt: String? = null,
    val pinnedPeerId: String? = null,
    val waitlistedPeers: List<WebSocketWaitlistPeerAdded>? = null,
) : BasePayloadModel()

/**
 * Not a payload by itself; it is only read through WebSocketRoomStateModel.roomState.
 */
@Serializable
data class RoomStateModel(
    val peers: List<WebSocketMeetingPeerUser>? = null,
    val plugins: List<WebSocketPluginEnabled>? = null,
)

@Serializable
data class WebSocketRoomStateModel(val roomState: RoomStateModel? = null) : BasePayloadModel()
