package io.evbenor.core.socket.events

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.inbound.*
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal data class ParsedResponse(val eventType: InboundMeetingEventType, val payload: BasePayloadModel?)

/**
 * Reads a room socket message {"type": ..., "payload": ...} into its event type and payload model.
 * Types without a payload model (acks and plain commands) give a null payload.
 */
internal class SocketMessageResponseParser {
    fun parseResponse(response: String?): ParsedResponse {
        val message = BaseApiService.json.parseToJsonElement(requireNotNull(response)).jsonObject
        val eventType = InboundMeetingEventType.fromType(requireNotNull(message["type"]).jsonPrimitive.content)
        val payload = message["payload"]?.let { element ->
            serializers[eventType]?.let { BaseApiService.json.decodeFromJsonElement(it, element) }
        }
        return ParsedResponse(eventType, payload)
    }

    private val serializers: Map<InboundMeetingEventType, KSerializer<out BasePayloadModel>> = mapOf(
        InboundMeetingEventType.WEB_SOCKET_ROOM_STATE to WebSocketRoomStateModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ROUTER_RTP_CAPABILITIES to RouterCapabilitiesModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ROOM_JOINED to WebSocketJoinRoomModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_WEB_RTC_TRANSPORT_CREATED to WebRtcCreateTransportModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_GET_PAGE to WebSocketGetPageModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_JOINED to WebSocketMeetingPeerUser.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_LEFT to WebSocketPeerLeftModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED to WebSocketWaitlistPeerAdded.serializer(),
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED to WebSocketWaitlistPeerAccepted.serializer(),
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED to WebSocketWaitlistPeerRejected.serializer(),
        InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED to WebSocketWaitlistPeerClosed.serializer(),
        InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS to WebSocketSelectedPeersModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER to WebSocketConsumerModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER to WebSocketConsumerResumedModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER to WebSocketConsumerClosedModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER to WebSocketConsumerClosedModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT to WebSocketProducerConnectModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT to WebSocketConnectTransportModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_MUTED to WebSocketPeerMuteModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED to WebSocketPeerMuteModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED to WebSocketProducerClosedModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE to WebSocketChatMessage.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES to WebSocketChatMessagesModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ON_POLLS to WebSocketPollsModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ON_POLL to WebSocketPollModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER to WebSocketActiveSpeakerModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_PINNED to WebSocketPeerPinnedModel.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED to WebSocketPluginEnabled.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED to WebSocketPluginDisabled.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT to WebSocketPluginEvent.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA to WebSocketPluginEvent.serializer(),
        InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED to WebSocketWebinarPresentRequestAccepted.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE to WebSocketWebinarStagePeer.serializer(),
        InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE to WebSocketWebinarStagePeer.serializer(),
        InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED to WebSocketWebinarRequestToJoinPeerAdded.serializer(),
    )
}
