/*
 * Declares the callbacks the client invokes for meeting, self, participant, device, plugin,
 * waitlist, chat, recording, poll and meta events. Because every body is empty, a new event method
 * added to an interface does not break existing implementations.
 */
package io.evbenor.core.listeners

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import kotlinx.serialization.json.JsonObject

/*
 * The client's listener interfaces: one method per event, each with an empty default body so an
 * app overrides only what it needs.
 */

interface DyteMeetingRoomEventsListener {
    fun onMeetingInitCompleted() {}
    fun onMeetingInitFailed(exception: Exception) {}
    fun onMeetingRoomJoined() {}
    fun onMeetingRoomJoinFailed(exception: Exception) {}
    fun onMeetingRoomJoinedWithoutCameraPermission() {}
    fun onMeetingRoomJoinedWithoutMicPermission() {}
    fun onMeetingRoomLeft() {}
    /**
     * The state arrives as a raw String, not an enum, so a listener compares it against text.
     */
    fun onMeetingStateChanged(state: String, isReconnected: Boolean) {}
}

interface DyteSelfEventsListener {
    /**
     * This shares its name with DyteParticipantEventsListener.onAudioUpdate but not its
     * parameters, so a class implementing both interfaces gets two separate overloads.
     */
    fun onAudioUpdate(audioEnabled: Boolean) {}
    fun onVideoUpdate(videoEnabled: Boolean) {}
    /**
     * This takes a DyteSelfParticipant, whereas DyteParticipantEventsListener.onUpdate takes
     * DyteRoomParticipants, so both can be overridden in one class without clashing.
     */
    fun onUpdate(participant: DyteSelfParticipant) {}
    fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {}
    fun onRemovedFromMeeting() {}
    fun onWebinarPresentRequest() {}
    fun onStoppedPresenting() {}
}

interface DyteParticipantEventsListener {
    fun onParticipantJoin(participant: DyteMeetingParticipant) {}
    fun onParticipantLeave(participant: DyteMeetingParticipant) {}
    /**
     * Each call carries the whole active list, not a change set, so a listener can replace its
     * copy outright.
     */
    fun onActiveParticipantsChanged(active: List<DyteMeetingParticipant>) {}
    fun onUpdate(participants: DyteRoomParticipants) {}
    fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) {}
    fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) {}
    fun onParticipantPinned(participant: DyteMeetingParticipant) {}
    fun onParticipantUnpinned(participant: DyteMeetingParticipant) {}
    fun onActiveSpeakerChanged(participant: DyteMeetingParticipant) {}
    fun onNoActiveSpeaker() {}
    fun onScreenShareStarted(participant: DyteMeetingParticipant) {}
    fun onScreenShareEnded(participant: DyteMeetingParticipant) {}
}

/**
 * None of these callbacks carries a participant, so a listener cannot tell which participant
 * changed unless it keeps that itself.
 */
interface DyteParticipantUpdateListener {
    fun onAudioUpdate(isEnabled: Boolean) {}
    fun onVideoUpdate(isEnabled: Boolean) {}
    fun onPinned() {}
    fun onUnpinned() {}
    fun onScreenShareStarted() {}
    fun onScreenShareEnded() {}
}

interface DyteCameraEventsListener {
    fun onCameraClosed() {}
}

interface DyteMicrophoneEventsListener {
    fun onAudioDevicesUpdated() {}
}

interface DytePluginEventsListener {
    fun onPluginActivated(plugin: DytePlugin) {}
    fun onPluginDeactivated(plugin: DytePlugin) {}
    /**
     * It receives only the JSON object and no DytePlugin, unlike the other plugin callbacks.
     */
    fun onPluginMessage(message: JsonObject) {}
    fun onPluginFileRequest(plugin: DytePlugin) {}
}

/**
 * The live stream has no event of its own yet; the registration is kept for it.
 */
interface DyteLiveStreamEventsListener

interface DyteWaitlistEventsListener {
    fun onWaitListParticipantJoined(participant: DyteMeetingParticipant) {}
    fun onWaitListParticipantAccepted(participant: DyteMeetingParticipant) {}
    fun onWaitListParticipantRejected(participant: DyteMeetingParticipant) {}
    fun onWaitListParticipantClosed(participant: DyteMeetingParticipant) {}
}

interface DyteChatEventsListener {
    /**
     * This gets the whole message list, while onNewChatMessage gets just the single new message.
     */
    fun onChatUpdates(messages: List<DyteChatMessage>) {}
    fun onNewChatMessage(message: DyteChatMessage) {}
}

interface DyteRecordingEventsListener {
    fun onMeetingRecordingStarted() {}
    fun onMeetingRecordingEnded() {}
}

interface DytePollEventsListener {
    fun onNewPoll(poll: DytePollMessage) {}
    /**
     * This passes the full poll list, while onNewPoll passes only the one poll that was added.
     */
    fun onPollUpdates(pollItems: List<DytePollMessage>) {}
}

interface DyteDataUpdateListener {
    /**
     * It carries no data, so the listener must read the current values itself.
     */
    fun onMetaUpdate() {}
}
