package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

internal interface IMetaController {
    val peerId: String
    val baseUrl: String
    val displayName: String
    val roomName: String
    val authToken: String
    val orgId: String
    var meetingTitle: String
    /**
     * Writes the value read back through meetingStartedTimestamp, because that val has no setter in
     * this interface.
     */
    fun setMeetingStartedTimestamp(timestamp: String)
    val meetingStartedTimestamp: String
    val roomType: String
    val meetingId: String
    val meetingConfig: MeetingConfig
    val isWebinar: Boolean
    val isGroupCall: Boolean
    val isAudioEnabled: Boolean
    val isVideoEnabled: Boolean
    fun setParticipantInfo(participantInfo: ParticipantInfo)
    val isV2AuthToken: Boolean
    var roomUuid: String
}
