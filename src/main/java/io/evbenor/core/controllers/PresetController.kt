/*
 * Answers permission questions from the participant's preset, which is fixed at construction;
 * every check reads the preset's permissions afresh.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions

/**
 * What the participant's preset allows.
 */
internal class PresetController(controllerContainer: IControllerContainer, private val presetInfo: PresetInfo) :
    BaseController(controllerContainer) {
    val permissions: SelfPermissions
        get() = presetInfo.permissions

    val maxVideoCount: Int
        get() = presetInfo.maxVideoCount

    fun canPublishAudio() = permissions.canPublishAudio

    fun canPublishVideo() = permissions.canPublishVideo

    fun canRecord() = permissions.canRecord

    fun canSendChatText() = permissions.canSendChatText

    fun canSendChatFile() = permissions.canSendChatFile

    fun canCreatePoll() = permissions.canCreatePoll

    fun canVotePoll() = permissions.canVotePoll

    fun canLaunchPlugins() = permissions.canLaunchPlugins

    /**
     * True if any one of the four host rights is set; a host who can only pin participants still
     * passes.
     */
    fun canDoParticipantHostControls() = permissions.host.let {
        it.canKickParticipant || it.canMuteAudio || it.canMuteVideo || it.canPinParticipant
    }
}
