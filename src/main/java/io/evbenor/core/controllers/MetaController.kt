/*
 * Holds the meeting facts for this client: auth token, base URL, media flags, a generated peer id,
 * and the room name, display name and room type. A value given in the meeting info wins. Otherwise
 * the room name and org id come from the decoded auth token's claims, and the display name, room
 * uuid and room type come from setParticipantInfo. MeetingConfig is a mutable pair of flags, both
 * false until set.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.ParticipantInfo
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Whether the meeting's own audio and video settings replaced the defaults.
 */
internal data class MeetingConfig(
    var invalidateDefaultAudioSetting: Boolean = false,
    var invalidateDefaultVideoSetting: Boolean = false,
)

/**
 * The meeting's facts: who and where this client is, from the meeting info, its auth token and the
 * participant info.
 */
internal class MetaController private constructor(
    controllerContainer: IControllerContainer,
    override val authToken: String,
    override val baseUrl: String,
    private var givenRoomName: String?,
    private var givenDisplayName: String?,
    override val isAudioEnabled: Boolean,
    override val isVideoEnabled: Boolean,
    override val isV2AuthToken: Boolean,
) : BaseController(controllerContainer), IMetaController {

    /**
     * Meeting info of the first kind carries the room and display names and marks the token as not
     * V2.
     */
    constructor(controllerContainer: IControllerContainer, info: DyteMeetingInfo) : this(
        controllerContainer, info.authToken, info.baseUrl, info.roomName, info.displayName,
        info.enableAudio, info.enableVideo, false,
    )

    /**
     * V2 info gives no names. roomName therefore falls back to the token's roomName claim, and
     * displayName stays empty until setParticipantInfo supplies one.
     */
    constructor(controllerContainer: IControllerContainer, info: DyteMeetingInfoV2) : this(
        controllerContainer, info.authToken, info.baseUrl, null, null, info.enableAudio, info.enableVideo, true,
    )

    /**
     * Generated once per instance through the platform utilities, so every new MetaController gets
     * a new peer id.
     */
    override val peerId: String = controllerContainer.platformUtilsProvider.platformUtils.getUuid()

    /**
     * The claims of the auth token; a token that can't be read has none.
     */
    private val tokenClaims = controllerContainer.platformUtilsProvider.platformUtils.decodeAuthToken(authToken)
        ?.let { runCatching { BaseApiService.json.parseToJsonElement(it).jsonObject }.getOrNull() }

    /**
     * Null when the token had no readable claims or lacks this claim; jsonPrimitive throws if the
     * claim is an object or an array.
     */
    private fun claim(name: String): String? = tokenClaims?.get(name)?.jsonPrimitive?.content

    /**
     * Given name first, then the token claim, then empty: V2 info with the claim roomName=abc
     * gives abc, and with no claim it gives an empty string.
     */
    override val roomName: String
        get() = givenRoomName ?: claim("roomName") ?: ""
    override val displayName: String
        get() = givenDisplayName ?: ""
    override val orgId: String
        get() = claim("orgId") ?: ""
    override val meetingId: String
        get() = roomName
    override var meetingTitle: String = ""
    override var roomUuid: String = ""
    /**
     * Stays GROUP_CALL until participant info says otherwise; any type other than WEBINAR or
     * GROUP_CALL makes both checks below false.
     */
    override var roomType: String = "GROUP_CALL"
        private set
    override val isWebinar: Boolean
        get() = roomType == "WEBINAR"
    override val isGroupCall: Boolean
        get() = roomType == "GROUP_CALL"
    override val meetingConfig = MeetingConfig()

    private var startedTimestamp = ""
    override val meetingStartedTimestamp: String
        get() = startedTimestamp

    override fun setMeetingStartedTimestamp(timestamp: String) {
        startedTimestamp = timestamp
    }

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        // Keeps a display name the caller gave; a null or blank one is replaced by the
        // participant's name.
        if (givenDisplayName.isNullOrBlank()) givenDisplayName = participantInfo.name
        // Null fields in the participant info leave the current room uuid and room type unchanged.
        participantInfo.roomUuid?.let { roomUuid = it }
        participantInfo.roomType?.let { roomType = it }
    }
}
