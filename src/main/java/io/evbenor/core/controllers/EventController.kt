/*
 * Keeps one copy-on-write listener list per kind, plus update listeners per participant id, and
 * delivers each DyteEventType synchronously on the calling thread. The kind-wide lists are public
 * fields that DyteMobileClient writes directly and Controller.release clears. triggerEvent logs
 * the event's class name, then calls the matching callback on every listener of the kind. Events
 * about one participant reach the kind-wide listeners first, then that participant's own update
 * listeners. An exception thrown by a listener is not caught here: it skips the remaining
 * listeners and reaches whichever controller triggered the event.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the listeners of every kind and hands each triggered event to the listeners of its kind,
 * on the thread that triggered it.
 */
internal class EventController(private val controllerContainer: IControllerContainer) {
    /**
     * Iteration over a copy-on-write list uses a snapshot, so a listener may remove itself during
     * delivery, as the one-shot join listener does. The change applies from the next event on.
     */
    val meetingRoomListeners = CopyOnWriteArrayList<DyteMeetingRoomEventsListener>()
    val selfListeners = CopyOnWriteArrayList<DyteSelfEventsListener>()
    val participantListeners = CopyOnWriteArrayList<DyteParticipantEventsListener>()
    val cameraListeners = CopyOnWriteArrayList<DyteCameraEventsListener>()
    val microphoneListeners = CopyOnWriteArrayList<DyteMicrophoneEventsListener>()
    val pluginListeners = CopyOnWriteArrayList<DytePluginEventsListener>()
    val liveStreamListeners = CopyOnWriteArrayList<DyteLiveStreamEventsListener>()
    val waitlistListeners = CopyOnWriteArrayList<DyteWaitlistEventsListener>()
    val chatListeners = CopyOnWriteArrayList<DyteChatEventsListener>()
    val recordingListeners = CopyOnWriteArrayList<DyteRecordingEventsListener>()
    val pollListeners = CopyOnWriteArrayList<DytePollEventsListener>()
    val dataUpdateListeners = CopyOnWriteArrayList<DyteDataUpdateListener>()
    /**
     * Keyed by participant id, so two participant objects with the same id share one list of
     * update listeners.
     */
    private val participantUpdateListeners =
        ConcurrentHashMap<String, CopyOnWriteArrayList<DyteParticipantUpdateListener>>()

    fun addParticipantUpdateListener(participant: DyteMeetingParticipant, listener: DyteParticipantUpdateListener) {
        // Kotlin's getOrPut on a ConcurrentMap stores a new list with putIfAbsent, so two first
        // adds racing for one id end up on the same list; addIfAbsent keeps a listener from being
        // added twice.
        participantUpdateListeners.getOrPut(participant.id) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun removeParticipantUpdateListener(participant: DyteMeetingParticipant, listener: DyteParticipantUpdateListener) {
        // Does nothing for an id with no list; a list emptied this way stays in the map.
        participantUpdateListeners[participant.id]?.remove(listener)
    }

    fun removeParticipantUpdateListeners(participant: DyteMeetingParticipant) {
        // Drops the participant's whole list, so its update listeners get nothing more unless
        // added again.
        participantUpdateListeners.remove(participant.id)
    }

    /**
     * An id with no list gives an empty list, so callers deliver to no one.
     */
    private fun updateListenersOf(participant: DyteMeetingParticipant): List<DyteParticipantUpdateListener> =
        participantUpdateListeners[participant.id] ?: listOf()

    fun triggerEvent(event: DyteEventType) {
        // The log line is "event " plus the simple class name, such as "event OnPeerJoin".
        controllerContainer.loggerController.traceLog("event ${event.javaClass.simpleName}")
        // Exactly one branch runs per event, and each branch calls only listeners of its own kind.
        when (event) {
            is DyteEventType.OnMeetingRoomInitCompleted -> meetingRoomListeners.forEach { it.onMeetingInitCompleted() }
            is DyteEventType.OnMeetingRoomInitFailed -> meetingRoomListeners.forEach { it.onMeetingInitFailed(event.exception) }
            is DyteEventType.OnMeetingRoomJoined -> meetingRoomListeners.forEach { it.onMeetingRoomJoined() }
            is DyteEventType.OnMeetingRoomJoinFailed -> meetingRoomListeners.forEach { it.onMeetingRoomJoinFailed(event.exception) }
            is DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission ->
                meetingRoomListeners.forEach { it.onMeetingRoomJoinedWithoutCameraPermission() }
            is DyteEventType.OnMeetingRoomJoinedWithoutMicPermission ->
                meetingRoomListeners.forEach { it.onMeetingRoomJoinedWithoutMicPermission() }
            is DyteEventType.OnMeetingRoomLeft -> meetingRoomListeners.forEach { it.onMeetingRoomLeft() }
            is DyteEventType.OnMeetingStateChanged ->
                meetingRoomListeners.forEach { it.onMeetingStateChanged(event.state, event.isReconnected) }
            is DyteEventType.OnMetaUpdate -> dataUpdateListeners.forEach { it.onMetaUpdate() }

            is DyteEventType.OnSelfAudioUpdate -> {
                // The event carries no value, so the self participant is looked up now and its
                // current audio flag is what listeners get.
                val self = controllerContainer.selfController.self
                selfListeners.forEach { it.onAudioUpdate(self.audioEnabled) }
                // The self participant's update listeners are found by its id in the same map that
                // holds the peers' listeners.
                updateListenersOf(self).forEach { it.onAudioUpdate(self.audioEnabled) }
            }
            is DyteEventType.OnSelfVideoUpdate -> {
                val self = controllerContainer.selfController.self
                // Video follows the same lookup as audio, reading videoEnabled at delivery time.
                selfListeners.forEach { it.onVideoUpdate(self.videoEnabled) }
                updateListenersOf(self).forEach { it.onVideoUpdate(self.videoEnabled) }
            }
            is DyteEventType.OnSelfUpdate -> selfListeners.forEach { it.onUpdate(controllerContainer.selfController.self) }
            is DyteEventType.OnSelfWaitListStatusUpdate -> selfListeners.forEach { it.onWaitListStatusUpdate(event.waitListStatus) }
            is DyteEventType.OnHostKicked -> selfListeners.forEach { it.onRemovedFromMeeting() }
            is DyteEventType.OnAudioDevicesChanged -> microphoneListeners.forEach { it.onAudioDevicesUpdated() }
            is DyteEventType.OnCameraClosed -> cameraListeners.forEach { it.onCameraClosed() }
            is DyteEventType.OnWebinarPresentRequest -> selfListeners.forEach { it.onWebinarPresentRequest() }
            is DyteEventType.OnWebinarStoppedPresenting -> selfListeners.forEach { it.onStoppedPresenting() }

            is DyteEventType.OnPeerJoin -> participantListeners.forEach { it.onParticipantJoin(event.participant) }
            is DyteEventType.OnPeerLeft -> participantListeners.forEach { it.onParticipantLeave(event.participant) }
            is DyteEventType.OnActiveParticipantsChanged ->
                participantListeners.forEach { it.onActiveParticipantsChanged(event.active.toList()) }
            is DyteEventType.OnParticipantsUpdate -> participantListeners.forEach { it.onUpdate(event.participants) }
            is DyteEventType.OnPeerAudioUpdate -> {
                // Kind-wide listeners get the flag and the participant; the participant's own
                // update listeners get only the flag.
                participantListeners.forEach { it.onAudioUpdate(event.participant.audioEnabled, event.participant) }
                updateListenersOf(event.participant).forEach { it.onAudioUpdate(event.participant.audioEnabled) }
            }
            is DyteEventType.OnPeerVideoUpdate -> {
                participantListeners.forEach { it.onVideoUpdate(event.participant.videoEnabled, event.participant) }
                // As with audio, the kind-wide listeners hear first, then the participant's own
                // listeners.
                updateListenersOf(event.participant).forEach { it.onVideoUpdate(event.participant.videoEnabled) }
            }
            is DyteEventType.OnPeerPinned -> {
                // Pin and unpin reach update listeners with no arguments, since each list already
                // belongs to one participant.
                participantListeners.forEach { it.onParticipantPinned(event.participant) }
                updateListenersOf(event.participant).forEach { it.onPinned() }
            }
            is DyteEventType.OnPeerUnpinned -> {
                participantListeners.forEach { it.onParticipantUnpinned(event.participant) }
                updateListenersOf(event.participant).forEach { it.onUnpinned() }
            }
            is DyteEventType.OnActiveSpeakerChanged -> participantListeners.forEach { it.onActiveSpeakerChanged(event.participant) }
            is DyteEventType.OnNoActiveSpeaker -> participantListeners.forEach { it.onNoActiveSpeaker() }
            is DyteEventType.OnPeerScreenShareStarted -> {
                // Screen-share start and end follow the same two-step delivery as pinning.
                participantListeners.forEach { it.onScreenShareStarted(event.participant) }
                updateListenersOf(event.participant).forEach { it.onScreenShareStarted() }
            }
            is DyteEventType.OnPeerScreenShareEnded -> {
                // An ended share also reaches only this participant's update list, found by id.
                participantListeners.forEach { it.onScreenShareEnded(event.participant) }
                updateListenersOf(event.participant).forEach { it.onScreenShareEnded() }
            }

            is DyteEventType.OnWaitListPeerJoined -> waitlistListeners.forEach { it.onWaitListParticipantJoined(event.participant) }
            is DyteEventType.OnWaitListPeerAccepted -> waitlistListeners.forEach { it.onWaitListParticipantAccepted(event.participant) }
            is DyteEventType.OnWaitListPeerRejected -> waitlistListeners.forEach { it.onWaitListParticipantRejected(event.participant) }
            is DyteEventType.OnWaitListPeerClosed -> waitlistListeners.forEach { it.onWaitListParticipantClosed(event.participant) }

            is DyteEventType.OnMeetingMessagesReceived -> chatListeners.forEach { it.onChatUpdates(event.messages) }
            is DyteEventType.OnNewMeetingMessageReceived -> chatListeners.forEach { it.onNewChatMessage(event.message) }

            is DyteEventType.OnNewPoll -> pollListeners.forEach { it.onNewPoll(event.poll) }
            is DyteEventType.OnPollUpdates -> pollListeners.forEach { it.onPollUpdates(event.polls) }

            is DyteEventType.OnPluginActivated -> pluginListeners.forEach { it.onPluginActivated(event.plugin) }
            is DyteEventType.OnPluginDeactivated -> pluginListeners.forEach { it.onPluginDeactivated(event.plugin) }
            is DyteEventType.OnPluginMessage -> pluginListeners.forEach { it.onPluginMessage(event.message) }
            is DyteEventType.OnPluginFileRequest -> pluginListeners.forEach { it.onPluginFileRequest(event.plugin) }

            // The server's push and a recorder peer can both tell of one change: only a change of
            // state reaches the listeners.
            is DyteEventType.OnMeetingRecordingStarted ->
                if (controllerContainer.recordingController.onRecordingStateChanged(true)) {
                    // onRecordingStateChanged is called for every recording event, even with no
                    // recording listeners registered; listeners are called only when it returns
                    // true.
                    recordingListeners.forEach { it.onMeetingRecordingStarted() }
                }
            is DyteEventType.OnMeetingRecordingStopped ->
                if (controllerContainer.recordingController.onRecordingStateChanged(false)) {
                    // A stop is delivered as onMeetingRecordingEnded.
                    recordingListeners.forEach { it.onMeetingRecordingEnded() }
                }
        }
    }
}
