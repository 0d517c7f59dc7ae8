package io.evbenor.core.socket.events

/**
 * Requests the client sends to the room socket server. [type] is the wire name.
 */
enum class OutboundMeetingEventType(val type: String) {
    GET_ROOM_STATE("getRoomState"),
    GET_ROUTER_RTP_CAPABILITIES("getRouterRtpCapabilities"),
    JOIN_ROOM("joinRoom"),
    CREATE_WEB_RTC_TRANSPORT("createWebRtcTransport"),
    CONNECT_WEB_RTC_TRANSPORT("connectWebRtcTransport"),
    PRODUCE("produce"),
    RESUME_CONSUMER("resumeConsumer"),
    GET_PAGE("getPage"),
    MUTE_SELF_AUDIO("muteSelfAudio"),
    UN_MUTE_SELF_AUDIO("unmuteSelfAudio"),
    MUTE_VIDEO("muteVideo"),
    KICK_PEER("kickPeer"),
    KICK_ALL("kickAll"),
    MUTE_ALL_AUDIO("muteAllAudio"),
    MUTE_ALL_VIDEO("muteAllVideo"),
    MUTE_PEER_AUDIO("mutePeerAudio"),
    MUTE_PEER_VIDEO("mutePeerVideo"),
    PIN_PARTICIPANT("pinParticipant"),
    ACCEPT_WAITING_REQUEST("acceptWaitingRequest"),
    ACCEPT_ALL_WAITING_REQUESTS("acceptAllWaitingRequests"),
    REJECT_WAITING_REQUEST("rejectWaitingRequest"),
    GET_POLLS("getPolls"),
    NEW_POLL("newPoll"),
    VOTE_POLL("votePoll"),
    ENABLE_PLUGIN("enablePlugin"),
    DISABLE_PLUGIN("disablePlugin"),
    PLUGIN_EVENT("pluginEvent"),
    REQUEST_TO_JOIN_STAGE("requestToJoinStage"),
    START_PRESENTING("startPresenting"),
    STOP_PRESENTING("stopPresenting"),
    ACCEPT_PRESENTING_REQUEST("acceptPresentingRequest"),
    REJECT_PRESENTING_REQUEST("rejectPresentingRequest");

    companion object {
        fun fromType(type: String): OutboundMeetingEventType =
            entries.firstOrNull { it.type == type } ?: throw IllegalArgumentException("unknown event type $type")
    }
}
