/*
 * Declares the kotlinx.serialization shapes of what the room socket server pushes. Standalone
 * payloads extend BasePayloadModel, while the plain classes appear only nested inside them or
 * inside the outbound answers. A property with a default may be absent from the JSON and then
 * takes that default. A property without one, such as the id on the plugin, poll, waitlist and
 * webinar models, must be present or decoding fails. JsonElement fields keep their JSON subtree
 * undecoded.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Payloads the room socket server pushes to the client. Every field is optional on the wire.
 */

@Serializable
data class ConsumerAppData(val peerId: String? = null, val screenShare: Boolean? = null)

/**
 * rtpParameters stays a raw JSON tree, so its structure is not checked when the payload is
 * decoded.
 */
@Serializable
data class WebSocketConsumerModel(
    val id: String? = null,
    val peerId: String? = null,
    val producerId: String? = null,
    val kind: String? = null,
    val rtpParameters: JsonElement? = null,
    val appData: ConsumerAppData? = null,
) : BasePayloadModel()

/**
 * Not a payload by itself; the outbound JoinRoomPayloadRequestModel carries it as its device
 * field.
 */
@Serializable
data class Device(
    val flag: Boolean? = null,
    val name: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
)

/**
 * peerId has no default, so a push without it fails to decode rather than yielding null.
 */
@Serializable
data class WebSocketActiveSpeakerModel(val peerId: String) : BasePayloadModel()

/**
 * Unlike the other fields, displayName falls back to an empty string, so it is never null. In the
 * chat tests, type 0 carries message while type 2 carries name, link and size.
 */
@Serializable
data class WebSocketChatMessage(
    val userId: String? = null,
    val displayName: String = "",
    val type: Int? = null,
    val message: String? = null,
    val link: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val time: Long? = null,
) : BasePayloadModel()

@Serializable
data class WebSocketChatMessagesModel(val messages: List<WebSocketChatMessage>? = null) : BasePayloadModel()

@Serializable
data class WebSocketConnectTransportModel(val id: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketConsumerClosedModel(val id: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketConsumerResumedModel(val id: String? = null) : BasePayloadModel()

/**
 * Nested in WebSocketMeetingPeerUser.flags; absent flags decode as null, not false.
 */
@Serializable
data class WebSocketPeerFlags(val recorder: Boolean? = null, val hiddenParticipant: Boolean? = null)

@Serializable
data class WebSocketMeetingPeerUser(
    val id: String? = null,
    val userId: String? = null,
    val name: String? = null,
    val picture: String? = null,
    val isHost: Boolean? = null,
    val clientSpecificId: String? = null,
    val audioMuted: Boolean? = null,
    val flags: WebSocketPeerFlags? = null,
) : BasePayloadModel()

@Serializable
data class WebSocketPeerLeftModel(val id: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketPeerMuteModel(val peerId: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketPeerPinnedModel(val peerId: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketPluginEnabled(val id: String, val enabledBy: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketPluginDisabled(val id: String, val disabledBy: String? = null) : BasePayloadModel()

/**
 * data keeps the plugin's message as an arbitrary JSON tree.
 */
@Serializable
data class WebSocketPluginEvent(val id: String, val data: JsonElement? = null) : BasePayloadModel()

@Serializable
data class WebSocketPollVote(val id: String, val name: String)

/**
 * count is its own field and is not derived from votes: a push may carry count 2 with an empty
 * votes list.
 */
@Serializable
data class WebSocketPollOption(val text: String, val votes: List<WebSocketPollVote> = listOf(), val count: Int = 0)

/**
 * voted, createdBy, anonymous and hideVotes have defaults, so only id, question and options are
 * needed in the JSON.
 */
@Serializable
data class WebSocketPoll(
    val id: String,
    val question: String,
    val options: List<WebSocketPollOption>,
    val anonymous: Boolean = false,
    val hideVotes: Boolean = false,
    val createdBy: String = "",
    val createdByUserId: String? = null,
    val voted: List<String> = listOf(),
)

@Serializable
data class WebSocketPollModel(val poll: WebSocketPoll) : BasePayloadModel()

/**
 * Polls arrive in a map keyed by string; null means the key was absent.
 */
@Serializable
data class WebSocketPollsModel(val polls: Map<String, WebSocketPoll>? = null) : BasePayloadModel()

@Serializable
data class WebSocketProducerClosedModel(val id: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketProducerConnectModel(val id: String? = null) : BasePayloadModel()

@Serializable
data class WebSocketSelectedPeersModel(val peerIds: List<String>? = null) : BasePayloadModel()

@Serializable
data class WebSocketGetPageModel(val peerIds: List<String>? = null) : BasePayloadModel()

/**
 * Also the element type of WebSocketJoinRoomModel.waitlistedPeers, so the same shape is read in a
 * join answer; only picture may be missing.
 */
@Serializable
data class WebSocketWaitlistPeerAdded(
    val id: String,
    val userId: String,
    val name: String,
    val picture: String? = null,
) : BasePayloadModel()

@Serializable
data class WebSocketWaitlistPeerAccepted(val id: String) : BasePayloadModel()

@Serializable
data class WebSocketWaitlistPeerRejected(val id: String) : BasePayloadModel()

@Serializable
data class WebSocketWaitlistPeerClosed(val id: String) : BasePayloadModel()

@Serializable
data class WebSocketWebinarPresentRequestAccepted(val requestToJoinType: String) : BasePayloadModel()

@Serializable
data class WebSocketWebinarRequestToJoinPeerAdded(
    val id: String,
    val name: String,
    val requestToJoinType: String,
) : BasePayloadModel()

@Serializable
data class WebSocketWebinarStagePeer(val id: String) : BasePayloadModel()
