/*
 * Decoded permissions of the participant's preset. Each flag defaults to false, so anything the
 * server leaves out is denied. Both types can be turned into maps that use the property names as
 * keys.
 */
package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

/**
 * Host controls the preset grants.
 */
@Serializable
data class HostPermissions(
    val canKickParticipant: Boolean = false,
    val canMuteAudio: Boolean = false,
    val canMuteVideo: Boolean = false,
    val canPinParticipant: Boolean = false,
    val canAcceptWaitingRequests: Boolean = false,
    val canAcceptStageRequests: Boolean = false,
) {
    /**
     * The keys repeat the property names by hand, so renaming a property means changing its key
     * here too.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "canKickParticipant" to canKickParticipant,
        "canMuteAudio" to canMuteAudio,
        "canMuteVideo" to canMuteVideo,
        "canPinParticipant" to canPinParticipant,
        "canAcceptWaitingRequests" to canAcceptWaitingRequests,
        "canAcceptStageRequests" to canAcceptStageRequests,
    )
}

/**
 * What the preset of this participant allows it to do in the meeting.
 */
@Serializable
data class SelfPermissions(
    val host: HostPermissions = HostPermissions(),
    val canPublishAudio: Boolean = false,
    val canPublishVideo: Boolean = false,
    val canSendChatText: Boolean = false,
    val canSendChatFile: Boolean = false,
    val canRecord: Boolean = false,
    val canCreatePoll: Boolean = false,
    val canVotePoll: Boolean = false,
    val canLaunchPlugins: Boolean = false,
) {
    /**
     * The host map is nested under "host", so the result is two levels deep: for example "host"
     * maps to a map holding "canKickParticipant" and the other host flags, next to
     * "canPublishAudio" and the rest at the top level.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "host" to host.toMap(),
        "canPublishAudio" to canPublishAudio,
        "canPublishVideo" to canPublishVideo,
        "canSendChatText" to canSendChatText,
        "canSendChatFile" to canSendChatFile,
        "canRecord" to canRecord,
        "canCreatePoll" to canCreatePoll,
        "canVotePoll" to canVotePoll,
        "canLaunchPlugins" to canLaunchPlugins,
    )
}
