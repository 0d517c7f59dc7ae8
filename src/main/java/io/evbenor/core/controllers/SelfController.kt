/*
 * Manages the local participant's media state: it builds the participant object, turns the
 * microphone and camera on and off, exposes device choices, and tears everything down on removal.
 * `init` must run before any other member, since it creates the lateinit participant. The
 * roomJoined flag, set by `onEnteredInRoom`, splits behaviour in two. Before joining,
 * enable/disable calls flip the local flag and fire the update event at once. After joining, audio
 * changes go over the socket, and the flag waits for the `onAudioEnabled`/`onAudioDisabled`
 * callbacks, while `enableVideo` still sets its flag directly.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.coroutines.launch

/**
 * `participantInfo` is read only by `init`; all other collaborators are reached through the
 * controller container handed to the base class.
 */
internal class SelfController(
    private val participantInfo: ParticipantInfo,
    controllerContainer: IControllerContainer,
) : BaseController(controllerContainer), ISelfController {
    /**
     * Assigned only in `init`; reading `self` or calling any media method earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var selfParticipant: DyteSelfParticipant
    /**
     * Starts false and becomes true in `onEnteredInRoom`; nothing in this class sets it back to
     * false.
     */
    private var _roomJoined = false
    override val roomJoined: Boolean
        get() = _roomJoined

    override fun init() {
        // `requireNotNull` throws `IllegalArgumentException` when `participantInfo.id` is null, so
        // `init` fails without a user id. `isHost` and `hiddenParticipant` start false, and the
        // recorder flag is read from the preset only once, here.
        selfParticipant =
            DyteSelfParticipant(
                controllerContainer.metaController.peerId,
                userId = requireNotNull(participantInfo.id),
                controllerContainer.metaController.displayName,
                picture = participantInfo.picture,
                isHost = false,
                clientSpecificId = participantInfo.clientSpecificId,
                flags =
                    ParticipantFlags(
                        recorder = controllerContainer.presetController.canRecord(),
                        hiddenParticipant = false,
                    ),
                controllerContainer,
            )
    }

    override val self: DyteSelfParticipant
        get() = selfParticipant

    /**
     * Mutes at the SFU layer first, then either tells the server (joined) or changes the local
     * flag (not joined). Once joined, `audioEnabled` stays true until `onAudioDisabled` arrives,
     * so a second call before then repeats the mute and the message.
     */
    override suspend fun disableAudio() {
        if (!selfParticipant.audioEnabled) {
            println("DyteMobileClient | audio is already disabled")
            return
        }
        controllerContainer.platformUtilsProvider.sfuUtils.muteSelfAudio()

        if (_roomJoined) {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.MUTE_SELF_AUDIO,
                null,
            )
        } else {
            selfParticipant._audioEnabled = false
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
        }
    }

    /**
     * Completes a mute after joining; it sets the flag and fires the event even when audio was
     * already off.
     */
    override fun onAudioDisabled() {
        selfParticipant._audioEnabled = false
        println("DyteMobileClient | onAudioDisabled event received")
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    /**
     * Each guard returns silently and leaves state untouched. Example: joined, audio off, preset
     * allows, permission granted, so the default audio setting is invalidated, the SFU is unmuted
     * and `UN_MUTE_SELF_AUDIO` is sent, but `audioEnabled` stays false until `onAudioEnabled`.
     */
    override suspend fun enableAudio() {
        if (selfParticipant.audioEnabled) {
            println("DyteMobileClient | audio is already enabled")
            return
        }
        if (!controllerContainer.presetController.canPublishAudio()) {
            return
        }
        val permissionGranted =
            controllerContainer.permissionController.askPermissions(
                audioEnabled = true,
                videoEnabled = false,
            )
        if (!permissionGranted) {
            return
        }

        // If there is a valid default meeting config then we have to make sure we regard the
        //  meeting config values and not the default audio settings.
        controllerContainer.metaController.meetingConfig.apply {
            // invalidate the default audio settings as the meeting has updated the audio settings
            // this should mutate the meeting config.
            invalidateDefaultAudioSetting = true
        }

        controllerContainer.platformUtilsProvider.sfuUtils.unmuteSelfAudio()

        // Before joining, the flag changes locally. After joining, the flag waits for
        // onAudioEnabled.
        if (!_roomJoined) {
            selfParticipant._audioEnabled = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
        } else {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.UN_MUTE_SELF_AUDIO,
                null,
            )
        }
    }

    override fun onAudioEnabled() {
        selfParticipant._audioEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
    }

    /**
     * Stops capture at both the SFU and the peer connection before branching; after joining, the
     * flag is left for `onVideoDisabled`, which also destroys the current video.
     */
    override suspend fun disableVideo() {
        println("DyteMobileClient | calling disableVideo")
        if (!selfParticipant.videoEnabled) {
            println("DyteMobileClient | video is already disabled")
            return
        }
        controllerContainer.platformUtilsProvider.sfuUtils.muteSelfVideo()

        controllerContainer.platformUtilsProvider.peerConnectionUtils.stopVideo()
        if (_roomJoined) {
            controllerContainer.mediaSoupController.sendDestroyVideoMessage()
        } else {
            selfParticipant._videoEnabled = false
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
        }
    }

    /**
     * `destroyCurrentVideo` runs before the flag flips, so `OnSelfVideoUpdate` listeners see the
     * video already torn down.
     */
    override fun onVideoDisabled() {
        controllerContainer.mediaSoupController.destroyCurrentVideo()
        selfParticipant._videoEnabled = false
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * The producer id is not used here; only the flag and the event change.
     */
    override fun onVideoEnabled(videoProducerId: String) {
        selfParticipant._videoEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * Unlike `enableAudio`, the flag is set and the event fires whether or not the room is joined.
     * Guards return before the default video setting is invalidated, so a refused call leaves the
     * meeting config unchanged.
     */
    override suspend fun enableVideo() {
        println("DyteMobileClient | calling enableVideo")
        if (selfParticipant.videoEnabled) {
            println("DyteMobileClient | video is already enabled")
            return
        }
        if (!controllerContainer.presetController.canPublishVideo()) {
            println("DyteMobileClient | user is not having permission in Preset to publishVideo")
            return
        }

        val permissionGranted =
            controllerContainer.permissionController.askPermissions(
                audioEnabled = false,
                videoEnabled = true,
            )
        if (!permissionGranted) {
            println("DyteMobileClient | user does given permission to access camera")
            return
        }
        // If there is a valid default meeting config then we have to make sure we regard the
        //  meeting config values and not the default video settings.
        controllerContainer.metaController.meetingConfig.apply {
            // invalidate the default video settings as the meeting has updated the video settings
            // this should mutate the meeting config.
            invalidateDefaultVideoSetting = true
        }

        controllerContainer.platformUtilsProvider.sfuUtils.unmuteSelfVideo()

        controllerContainer.platformUtilsProvider.peerConnectionUtils.resumeVideo()
        // Reads the public getter, which returns the same value as `_roomJoined`; producing only
        // happens once in the room.
        if (roomJoined) {
            controllerContainer.mediaSoupController.produceVideoIfNeeded()
        }

        selfParticipant._videoEnabled = true
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * Only delegates the choice to `mediaUtils`; no event fires here, since
     * `OnAudioDevicesChanged` comes only from `onAudioDevicesChanged`.
     */
    override fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        controllerContainer.platformUtilsProvider.mediaUtils.setAudioDevice(dyteAudioDevice)
    }

    /**
     * Fetched from `mediaUtils` on every access rather than cached, so each read reflects the
     * current device list.
     */
    override val audioDevices: List<DyteAudioDevice>
        get() =
            controllerContainer.platformUtilsProvider.mediaUtils.getAudioDevices()

    override val selectedAudioDevice: DyteAudioDevice
        get() =
            controllerContainer.platformUtilsProvider.mediaUtils.getSelectedAudioDevice()

    override fun onAudioDevicesChanged() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnAudioDevicesChanged)
    }

    override val videoDevices: List<DyteVideoDevice>
        get() =
            controllerContainer.platformUtilsProvider.mediaUtils.getVideoDevices()

    override fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        controllerContainer.platformUtilsProvider.mediaUtils.setVideoDevice(dyteVideoDevice)
    }

    override val selectedVideoDevice: DyteVideoDevice
        get() =
            controllerContainer.platformUtilsProvider.mediaUtils.getSelectedVideoDevice()

    override fun onVideoDevicesChanged() {
        TODO("Not yet implemented")
    }

    override fun onEnteredInRoom() {
        _roomJoined = true
    }

    /**
     * Relays a generic self update to listeners without changing any state here.
     */
    override fun onUpdate() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfUpdate)
    }

    /**
     * Teardown is launched on `serialScope`, so this returns before it finishes. The order is:
     * video views destroyed, call left, socket controller then socket service disconnected, and
     * `OnHostKicked` fired last.
     */
    override fun onRemovedFromMeeting() {
        serialScope.launch {
            controllerContainer.platformUtilsProvider.videoUtils.destroyAll()

            controllerContainer.platformUtilsProvider.sfuUtils.leaveCall()

            controllerContainer.socketController.disconnect()
            controllerContainer.socketService.disconnect()
            controllerContainer.eventController.triggerEvent(DyteEventType.OnHostKicked)
        }
    }
}
