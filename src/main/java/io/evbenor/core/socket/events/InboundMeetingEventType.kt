package io.evbenor.core.socket.events

/**
 * Events the room socket server sends, pushed or as the answer to a request. [type] is the wire
 * name.
 */
enum class InboundMeetingEventType(val type: String) {
    WEB_SOCKET_ROOM_STATE("roomState"),
    WEB_SOCKET_ROUTER_RTP_CAPABILITIES("routerRtpCapabilities"),
    WEB_SOCKET_ROOM_JOINED("roomJoined"),
    WEB_SOCKET_WEB_RTC_TRANSPORT_CREATED("webRtcTransportCreated"),
    WEB_SOCKET_GET_PAGE("page"),
    WEB_SOCKET_ACK("ack"),
    WEB_SOCKET_PEER_JOINED("peerJoined"),
    WEB_SOCKET_PEER_LEFT("peerLeft"),
    WEB_SOCKET_WAITLIST_PEER_ADDED("waitlistPeerAdded"),
    WEB_SOCKET_WAITLIST_PEER_ACCEPTED("waitlistPeerAccepted"),
    WEB_SOCKET_WAITLIST_PEER_REJECTED("waitlistPeerRejected"),
    WEB_SOCKET_WAITLIST_PEER_CLOSED("waitlistPeerClosed"),
    WEB_SOCKET_SELECTED_PEERS("selectedPeers"),
    WEB_SOCKET_NEW_CONSUMER("newConsumer"),
    WEB_SOCKET_RESUME_CONSUMER("resumeConsumer"),
    WEB_SOCKET_CLOSE_CONSUMER("closeConsumer"),
    WEB_SOCKET_PAUSE_CONSUMER("pauseConsumer"),
    WEB_SOCKET_PRODUCER_CONNECT("producerConnect"),
    WEB_SOCKET_CONNECT_TRANSPORT("connectTransport"),
    WEB_SOCKET_PEER_MUTED("peerMuted"),
    WEB_SOCKET_PEER_UNMUTED("peerUnmuted"),
    WEB_SOCKET_PRODUCER_CLOSED("producerClosed"),
    WEB_SOCKET_ON_CHAT_MESSAGE("chatMessage"),
    WEB_SOCKET_ON_CHAT_MESSAGES("chatMessages"),
    WEB_SOCKET_ON_POLLS("polls"),
    WEB_SOCKET_ON_POLL("poll"),
    WEB_SOCKET_MUTE_ALL_VIDEO("muteAllVideo"),
    WEB_SOCKET_MUTE_ALL_AUDIO("muteAllAudio"),
    WEB_SOCKET_ACTIVE_SPEAKER("activeSpeaker"),
    WEB_SOCKET_NO_ACTIVE_SPEAKER("noActiveSpeaker"),
    WEB_SOCKET_PEER_PINNED("peerPinned"),
    WEB_SOCKET_RECORDING_STARTED("recordingStarted"),
    WEB_SOCKET_RECORDING_STOPPED("recordingStopped"),
    WEB_SOCKET_KICKED("kicked"),
    WEB_SOCKET_DISABLE_AUDIO("disableAudio"),
    WEB_SOCKET_DISABLE_VIDEO("disableVideo"),
    WEB_SOCKET_PLUGIN_ENABLED("pluginEnabled"),
    WEB_SOCKET_PLUGIN_DISABLED("pluginDisabled"),
    WEB_SOCKET_PLUGIN_EVENT("pluginEvent"),
    WEB_SOCKET_PLUGIN_DATA("pluginData"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED("requestToJoinStageAccepted"),
    WEB_SOCKET_PEER_ADDED_TO_STAGE("peerAddedToStage"),
    WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE("peerRejectedToJoinStage"),
    WEB_SOCKET_STOPPED_PRESENTING("stoppedPresenting"),
    WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED("requestToJoinStagePeerAdded");

    companion object {
        fun fromType(type: String): InboundMeetingEventType =
            entries.firstOrNull { it.type == type } ?: throw IllegalArgumentException("unknown event type $type")
    }
}
