package io.evbenor.core.models

/**
 * Meeting info for a room given by name, with the auth token of the participant.
 */
data class DyteMeetingInfo(
    val roomName: String,
    val authToken: String,
    val displayName: String? = null,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String,
)

/**
 * Meeting info carried by the auth token alone: the room and participant are read from it.
 */
data class DyteMeetingInfoV2(
    val authToken: String,
    val enableAudio: Boolean = true,
    val enableVideo: Boolean = true,
    val baseUrl: String,
)
