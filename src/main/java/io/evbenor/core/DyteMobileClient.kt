/*
 * Forwards every meeting call to one Controller and returns at once, launching the work on a
 * single client thread so that calls start in the order made and never run in parallel. Feature
 * properties and localUser read through to the controller on each access. Listener calls go
 * straight to the EventController's lists, so listeners added before init hear init's own events.
 * Callbacks given to init and leaveRoom run on the client thread after the controller's call
 * returns or throws, and after the matching listener event.
 */
package io.evbenor.core

import android.app.Activity
import io.evbenor.core.controllers.Controller
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

/**
 * The meeting client an app creates, one per meeting, on the activity that shows it. Every call
 * returns at once; outcomes reach the listeners and the callbacks.
 */
class DyteMobileClient(activity: Activity) : IDyteClient {
    internal val controller = Controller(activity)
    private val events = controller.controllerContainer.eventController
    /**
     * Launched jobs run on this one thread in call order, but a job that suspends, such as init
     * waiting on the socket service, lets the next queued job run before it finishes.
     */
    internal val clientScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteMobileClient"))

    override val localUser: DyteSelfParticipant
        get() = controller.self

    /**
     * These overloads pass empty callbacks, so the outcome reaches only the meeting-room
     * listeners.
     */
    override fun init(dyteMeetingInfo: DyteMeetingInfo) = init(dyteMeetingInfo, {}, {})

    override fun init(dyteMeetingInfo: DyteMeetingInfo, onInitCompleted: () -> Unit, onInitFailed: () -> Unit) =
        start(onInitCompleted, onInitFailed) { controller.init(dyteMeetingInfo) }

    override fun init(dyteMeetingInfo: DyteMeetingInfoV2) = init(dyteMeetingInfo, {}, {})

    override fun init(dyteMeetingInfo: DyteMeetingInfoV2, onInitCompleted: () -> Unit, onInitFailed: () -> Unit) =
        start(onInitCompleted, onInitFailed) { controller.init(dyteMeetingInfo) }

    /**
     * Controller.init has already triggered OnMeetingRoomInitFailed before rethrowing, so on
     * failure the listeners hear first and onFailed runs after. On success, onMeetingInitCompleted
     * reaches listeners before onDone. Any Exception, cancellation included, counts as failure.
     */
    private fun start(onDone: () -> Unit, onFailed: () -> Unit, init: suspend () -> Unit) {
        clientScope.launch {
            try {
                init()
            } catch (e: Exception) {
                println("DyteMobileClient | init failed: $e")
                onFailed()
                // Returning here keeps onDone from running after onFailed.
                return@launch
            }
            onDone()
        }
    }

    /**
     * The outcome reaches only the meeting-room listeners, as onMeetingRoomJoined or
     * onMeetingRoomJoinFailed.
     */
    override fun joinRoom() {
        clientScope.launch { controller.joinRoom() }
    }

    override fun joinRoom(onRoomJoined: () -> Unit?, onRoomJoinFailed: () -> Unit?) {
        // The callbacks' nullable results are discarded; each is wrapped as a Unit lambda for the
        // controller, which calls at most one of them, once.
        clientScope.launch { controller.joinRoom({ onRoomJoined() }, { onRoomJoinFailed() }) }
    }

    override fun leaveRoom() = leaveRoom({}, {})

    /**
     * The leave outcome is decided here, not by events: onRoomLeft runs only if the controller's
     * teardown returned, by which time OnMeetingRoomLeft has reached the listeners; any thrown
     * Exception runs onRoomLeaveFailed instead.
     */
    override fun leaveRoom(onRoomLeft: () -> Unit?, onRoomLeaveFailed: () -> Unit?) {
        clientScope.launch {
            try {
                controller.leaveRoom()
            } catch (e: Exception) {
                println("DyteMobileClient | leaveRoom failed: $e")
                onRoomLeaveFailed()
                return@launch
            }
            onRoomLeft()
        }
    }

    override fun release() {
        // Queued behind earlier calls; the controller clears every listener list, so listeners
        // registered so far hear nothing more.
        clientScope.launch { controller.release() }
    }

    /**
     * Read through the controller on each access, so these reflect the objects that start placed
     * in the container.
     */
    override val participants: DyteRoomParticipants
        get() = controller.meetingParticipant
    override val chat: DyteChat
        get() = controller.chat
    override val recording: DyteRecording
        get() = controller.recording
    override val polls: DytePoll
        get() = controller.polls
    override val meta: DyteMeta
        get() = controller.meta
    override val plugins: DytePlugins
        get() = controller.plugins
    override val webinar: DyteWebinar
        get() = controller.webinar
    override val liveStream: DyteLiveStream
        get() = controller.liveStream

    /**
     * addIfAbsent makes a second add of the same listener a no-op, and removing an absent one does
     * nothing; the lists are copy-on-write, so adding or removing during an event's delivery
     * affects only later events.
     */
    override fun addMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener) {
        events.meetingRoomListeners.addIfAbsent(meetingRoomEventsListener)
    }

    override fun removeMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener) {
        events.meetingRoomListeners.remove(meetingRoomEventsListener)
    }

    /**
     * Self listeners also receive webinar present requests and removal from the meeting, as
     * EventController routes them.
     */
    override fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        events.selfListeners.addIfAbsent(selfEventsListener)
    }

    override fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener) {
        events.selfListeners.remove(selfEventsListener)
    }

    override fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        events.participantListeners.addIfAbsent(participantEventsListener)
    }

    override fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener) {
        events.participantListeners.remove(participantEventsListener)
    }

    /**
     * Camera listeners are told only of the camera closing.
     */
    override fun addCameraEventsListener(cameraEventsListener: DyteCameraEventsListener) {
        events.cameraListeners.addIfAbsent(cameraEventsListener)
    }

    override fun removeCameraEventsListener(cameraEventsListener: DyteCameraEventsListener) {
        events.cameraListeners.remove(cameraEventsListener)
    }

    /**
     * Microphone listeners are told only of audio device changes.
     */
    override fun addMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        events.microphoneListeners.addIfAbsent(microphoneEventsListener)
    }

    override fun removeMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener) {
        events.microphoneListeners.remove(microphoneEventsListener)
    }

    override fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        events.pluginListeners.addIfAbsent(pluginEventsListener)
    }

    override fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener) {
        events.pluginListeners.remove(pluginEventsListener)
    }

    override fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        events.liveStreamListeners.addIfAbsent(liveStreamEventsListener)
    }

    override fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener) {
        events.liveStreamListeners.remove(liveStreamEventsListener)
    }

    override fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        events.waitlistListeners.addIfAbsent(waitlistEventsListener)
    }

    override fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener) {
        events.waitlistListeners.remove(waitlistEventsListener)
    }

    override fun addChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        events.chatListeners.addIfAbsent(chatEventsListener)
    }

    override fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener) {
        events.chatListeners.remove(chatEventsListener)
    }

    /**
     * Recording listeners hear only changes of recording state, not repeated reports of the same
     * state.
     */
    override fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        events.recordingListeners.addIfAbsent(recordingEventsListener)
    }

    override fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener) {
        events.recordingListeners.remove(recordingEventsListener)
    }

    override fun addPollEventsListener(pollEventsListener: DytePollEventsListener) {
        events.pollListeners.addIfAbsent(pollEventsListener)
    }

    override fun removePollEventsListener(pollEventsListener: DytePollEventsListener) {
        events.pollListeners.remove(pollEventsListener)
    }

    /**
     * Data update listeners receive onMetaUpdate.
     */
    override fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        events.dataUpdateListeners.addIfAbsent(dataUpdateListener)
    }

    override fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener) {
        events.dataUpdateListeners.remove(dataUpdateListener)
    }
}
