/*
 * Represents the local participant in a meeting and adds self-only controls on top of the shared
 * participant model. Audio and video toggles, display-name changes and device selection are
 * launched as coroutines on serialScope and handed to the self controller, so these methods return
 * before the work runs. Device lists, the selected video device, host-control rights and the
 * setup-screen check instead block the caller with runBlocking until the read finishes in
 * serialScope's context. Audio and video enablement and the video view are first checked against
 * the meta controller's flags, and the video view also needs the preset's publish right.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * It includes special functionality related to self participant. like:
 * #**enableAudio()**
 * #**disableAudio()**
 * #**enableVideo()**
 * #**disableVideo()**
 * #**setDisplayName(@NonNull  String name)**
 * #**getAudioDevices()**
 *
 * @see DyteMeetingParticipant
 */
class DyteSelfParticipant internal constructor(
    override val id: String, override val userId: String, name: String,
    override val picture: String?,
    override val isHost: Boolean, override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    controllerContainer: IControllerContainer
) :
    DyteMeetingParticipant(
        id,
        userId,
        name,
        picture,
        isHost,
        clientSpecificId,
        flags,
        controllerContainer
    ) {


    /**
     * Overridden as a var so setDisplayName can replace the name given at construction.
     */
    override var name: String = name

    /**
     * Gives [SelfPermissions] of this meeting
     */
    val permissions: SelfPermissions = controllerContainer.presetController.permissions

    /**
     * Starts as NONE; getWaitListStatus only returns whatever value this field holds at the time.
     */
    internal var _waitListStatus = WaitListStatus.NONE

    /**
     * Returns the [WaitListStatus] of self participant
     */
    fun getWaitListStatus() = _waitListStatus

    /**
     * Read once from the permission controller when the object is built; a later grant shows here
     * only if this field is reassigned.
     */
    internal var _cameraPermissionGranted: Boolean =
        controllerContainer.permissionController.isPermissionGranted(
            PermissionType.CAMERA
        )

    /**
     * Check if camera permission is granted or not
     */
    fun isCameraPermissionGranted(): Boolean {
        return _cameraPermissionGranted
    }

    /**
     * Same as the camera flag: a snapshot taken at construction, not a live query.
     */
    internal var _microphonePermissionGranted: Boolean =
        controllerContainer.permissionController.isPermissionGranted(
            PermissionType.MICROPHONE
        )

    /**
     * Check if microphone permission is granted or not
     */
    fun isMicrophonePermissionGranted(): Boolean {
        return _microphonePermissionGranted
    }

    /**
     * Check if self user has join meeting room or not
     */
    val roomJoined
        get() = controllerContainer.selfController.roomJoined

    override fun fetchVideoEnabled(): Boolean {
        // The meta controller's flag overrides the base result: with video disabled there, this
        // returns false even if the base class would report true.
        if (!controllerContainer.metaController.isVideoEnabled) {
            return false
        }
        return super.fetchVideoEnabled()
    }

    override fun fetchAudioEnabled(): Boolean {
        // Same gate for audio, using the meta controller's audio flag.
        if (!controllerContainer.metaController.isAudioEnabled) {
            return false
        }
        return super.fetchAudioEnabled()
    }

    /**
     * Enables device audio
     */
    fun enableAudio() {
        // launch returns at once, so audio may not yet be enabled when this method returns.
        serialScope.launch {
            controllerContainer.selfController.enableAudio()
        }
    }

    /**
     * Disables device audio
     */
    override fun disableAudio() {
        serialScope.launch {
            controllerContainer.selfController.disableAudio()
        }
    }

    /**
     * Enables device video
     */
    fun enableVideo() {
        serialScope.launch {
            controllerContainer.selfController.enableVideo()
        }
    }

    /**
     * Disables device video
     */
    override fun disableVideo() {
        serialScope.launch {
            controllerContainer.selfController.disableVideo()
        }
    }

    /**
     * get VideoView of self
     */
    override fun getVideoView(): VideoView? {
        val videoEnableByDeveloper = controllerContainer.metaController.isVideoEnabled
        // Both conditions must hold: if the preset allows publishing but the meta controller has
        // video off, the result is null.
        if (controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper) {
            return super.getVideoView()
        }
        return null;
    }

    /**
     * sets custom meetingDisplayName other from earlier given during initialisation
     * @param name display name
     */
    fun setDisplayName(name: String) {
        serialScope.launch {
            // The name is set inside the same coroutine, just before onUpdate, so that call sees
            // the new value.
            this@DyteSelfParticipant.name = name
            controllerContainer.selfController.onUpdate()
        }
    }

    val audioDevices
        get() = runBlocking {
            withContext(serialScope.coroutineContext) {
                return@withContext controllerContainer.selfController.audioDevices
            }
        }

    val videoDevices
        get() = runBlocking {
            withContext(serialScope.coroutineContext) {
                return@withContext controllerContainer.selfController.videoDevices
            }
        }

    /**
     * sets audio device
     * @param dyteAndroidDevice device
     */
    fun setAudioDevice(dyteAndroidDevice: DyteAudioDevice) {
        // Both setAudioDevice and setVideoDevice call the same setDevice on the self controller,
        // each with its own device type.
        serialScope.launch {
            controllerContainer.selfController.setDevice(dyteAndroidDevice)
        }

    }

    /**
     * sets video device
     * @param dyteVideoDevice device
     */
    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) {
        serialScope.launch {
            controllerContainer.selfController.setDevice(dyteVideoDevice)
        }
    }

    val selectedVideoDevice
        get() = runBlocking {
            return@runBlocking withContext(serialScope.coroutineContext) {
                return@withContext controllerContainer.selfController.selectedVideoDevice
            }
        }

    /**
     * Unlike the other device getters, this one reads the controller directly, without switching
     * to serialScope or blocking.
     */
    val selectedAudioDevice
        get() =  controllerContainer.selfController.selectedAudioDevice

    /**
     * Blocks the caller until the preset controller answers in serialScope's context.
     */
    fun canDoParticipantHostControls(): Boolean = runBlocking {
        return@runBlocking withContext(serialScope.coroutineContext) {
            return@withContext controllerContainer.presetController.canDoParticipantHostControls()
        }
    }


    fun shouldShowSetupScreen(): Boolean = runBlocking {
        return@runBlocking withContext(serialScope.coroutineContext) {
            // Runs the shared check with this participant as its argument.
            return@withContext shouldShowSetupScreenCheck(this@DyteSelfParticipant)
        }
    }


    override fun toMap(): MutableMap<String, Any?> {
        // Copies the base map into a new HashMap and then adds selfPermissions, so the result
        // holds every base entry plus the permissions map.
        val map = HashMap<String, Any?>(super.toMap())
        map["selfPermissions"] = permissions.toMap()
        return map
    }

}
