/*
 * Lists every event the controllers can trigger as one sealed hierarchy, so
 * EventController.triggerEvent switches over all of them in one when. Events with nothing to carry
 * are objects. The rest carry the participant, list, plugin, message or exception their listeners
 * receive. An event reaches no one until triggerEvent has a branch for it.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.WaitListStatus
import kotlinx.serialization.json.JsonObject

/**
 * Every event the controllers trigger; [EventController] hands each to the listeners of its kind.
 */
internal sealed class DyteEventType {
    object OnMeetingRoomInitCompleted : DyteEventType()
    /**
     * Controller.start triggers this and then rethrows the same exception to the client.
     */
    class OnMeetingRoomInitFailed(val exception: Exception) : DyteEventType()
    /**
     * Meeting-room listeners get onMeetingRoomJoined with no arguments; the participant is not
     * passed on.
     */
    class OnMeetingRoomJoined(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()
    object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()
    object OnMeetingRoomLeft : DyteEventType()
    /**
     * state is passed to listeners unchanged; isReconnected defaults to false.
     */
    class OnMeetingStateChanged(val state: String, val isReconnected: Boolean = false) : DyteEventType()
    object OnMetaUpdate : DyteEventType()

    /**
     * Self audio and video events carry no value; EventController reads the self participant's
     * current flags when delivering.
     */
    object OnSelfAudioUpdate : DyteEventType()
    object OnSelfVideoUpdate : DyteEventType()
    object OnSelfUpdate : DyteEventType()
    class OnSelfWaitListStatusUpdate(val waitListStatus: WaitListStatus) : DyteEventType()
    /**
     * Reaches self listeners as onRemovedFromMeeting.
     */
    object OnHostKicked : DyteEventType()
    object OnAudioDevicesChanged : DyteEventType()
    object OnCameraClosed : DyteEventType()

    class OnPeerJoin(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnPeerLeft(val participant: DyteMeetingParticipant) : DyteEventType()
    /**
     * Each participant listener gets its own copy of active, made with toList.
     */
    class OnActiveParticipantsChanged(val active: List<DyteMeetingParticipant>) : DyteEventType()
    class OnParticipantsUpdate(val participants: DyteRoomParticipants) : DyteEventType()
    class OnPeerAudioUpdate(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnPeerVideoUpdate(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnPeerPinned(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnPeerUnpinned(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnActiveSpeakerChanged(val participant: DyteMeetingParticipant) : DyteEventType()
    object OnNoActiveSpeaker : DyteEventType()
    class OnPeerScreenShareStarted(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnPeerScreenShareEnded(val participant: DyteMeetingParticipant) : DyteEventType()

    class OnWaitListPeerJoined(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnWaitListPeerAccepted(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnWaitListPeerRejected(val participant: DyteMeetingParticipant) : DyteEventType()
    class OnWaitListPeerClosed(val participant: DyteMeetingParticipant) : DyteEventType()

    class OnMeetingMessagesReceived(val messages: List<DyteChatMessage>) : DyteEventType()
    class OnNewMeetingMessageReceived(val message: DyteChatMessage) : DyteEventType()

    class OnNewPoll(val poll: DytePollMessage) : DyteEventType()
    class OnPollUpdates(val polls: List<DytePollMessage>) : DyteEventType()

    class OnPluginActivated(val plugin: DytePlugin) : DyteEventType()
    class OnPluginDeactivated(val plugin: DytePlugin) : DyteEventType()
    class OnPluginMessage(val message: JsonObject) : DyteEventType()
    class OnPluginFileRequest(val plugin: DytePlugin) : DyteEventType()

    /**
     * Delivered only when RecordingController reports a change of recording state.
     */
    object OnMeetingRecordingStarted : DyteEventType()
    object OnMeetingRecordingStopped : DyteEventType()

    /**
     * Both webinar events go to self listeners.
     */
    object OnWebinarPresentRequest : DyteEventType()
    object OnWebinarStoppedPresenting : DyteEventType()
}
