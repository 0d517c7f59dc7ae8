/*
 * Implements the media device calls over Android's AudioManager and CameraManager. Audio outputs
 * are mapped to four device kinds and selected as the communication device, and cameras are
 * classified by lens direction. Audio-device listening starts the first time devices are listed,
 * and from then on every addition or removal is reported to the self controller. The camera choice
 * lives only in memory: it is filled in on first read, replaced by setVideoDevice, and read by
 * selectedCameraId and getSelectedVideoDevice.
 */
package io.evbenor.core.platform

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteAudioDeviceType
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.DyteVideoDeviceType

/**
 * Audio output routing through AudioManager and the cameras CameraManager lists. The camera
 * chosen here is the one the local video track captures from.
 */
internal class DyteAndroidMediaUtils(context: Context, private val utilsProvider: IDytePlatformUtilsProvider) :
    IDyteMediaUtils {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * This is volatile because setVideoDevice writes it without the lock that selectedCamera
     * holds, and the value must still be seen on the next read.
     */
    @Volatile
    private var selectedVideoDevice: DyteVideoDevice? = null

    /**
     * The flag is guarded by the lock of listenForAudioDevices, so the callback is registered at
     * most once per instance.
     */
    private var listeningForAudioDevices = false

    @Suppress("DEPRECATION")
    override fun routeAudioFromSpeakerphone() {
        // The mode is switched to communication mode before the speakerphone is turned on.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = true
    }

    /** Output devices of the four known kinds; other outputs (HDMI, telephony, ...) are left out. */
    override fun getAudioDevices(): List<DyteAudioDevice> {
        // Listing the devices is what starts the change callback; until something calls this, no
        // changes are reported.
        listenForAudioDevices()
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { it.toDyteAudioDevice() }
    }

    /** Once the devices were asked for, the self controller hears of every change to them. */
    @Synchronized
    private fun listenForAudioDevices() {
        if (listeningForAudioDevices) return
        listeningForAudioDevices = true
        // The null handler makes AudioManager deliver these callbacks on the main looper, and both
        // additions and removals lead to the same controller call.
        audioManager.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) =
                utilsProvider.controllerContainer.selfController.onAudioDevicesChanged()

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) =
                utilsProvider.controllerContainer.selfController.onAudioDevicesChanged()
        }, null)
    }

    /** The device is matched by id and type, and becomes the communication device. */
    override fun setAudioDevice(device: DyteAudioDevice) {
        // Matching goes through toDyteAudioDevice, so a device of an unmapped kind never matches.
        // An id that is no longer connected makes requireNotNull throw IllegalArgumentException.
        val info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.toDyteAudioDevice() == device }
        audioManager.setCommunicationDevice(requireNotNull(info) { "unknown audio device $device" })
    }

    /** The communication device, or the first output while none is set. */
    override fun getSelectedAudioDevice(): DyteAudioDevice =
        audioManager.communicationDevice?.toDyteAudioDevice()
            ?: getAudioDevices().firstOrNull()
            ?: throw IllegalStateException("no audio output device")

    /**
     * Every camera is listed. Any lens value other than front or back, including a missing one,
     * counts as EXTERNAL. Characteristics are read again on each call.
     */
    override fun getVideoDevices(): List<DyteVideoDevice> =
        cameraManager.cameraIdList.map { id ->
            val type = when (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> DyteVideoDeviceType.FRONT
                CameraCharacteristics.LENS_FACING_BACK -> DyteVideoDeviceType.REAR
                else -> DyteVideoDeviceType.EXTERNAL
            }
            DyteVideoDevice(id, type)
        }

    override fun setVideoDevice(device: DyteVideoDevice) {
        // The device is kept as given, without a lookup in getVideoDevices, and selectedCamera
        // returns it from then on.
        selectedVideoDevice = device
    }

    override fun getSelectedVideoDevice(): DyteVideoDevice =
        requireNotNull(selectedCamera()) { "no camera" }

    /**
     * The id of the camera in use, null when there is none. Until one is set, the first front
     * camera (else the first camera) is chosen and kept.
     */
    fun selectedCameraId(): String? = selectedCamera()?.id

    /**
     * Synchronized so that two first reads do not each pick and store a camera.
     */
    @Synchronized
    private fun selectedCamera(): DyteVideoDevice? {
        if (selectedVideoDevice == null) {
            val devices = getVideoDevices()
            // For example, cameras "0" (back) and "1" (front) give "1", and only "0" gives "0".
            // With no cameras the field stays null, and the choice is tried again on the next
            // read.
            selectedVideoDevice = devices.firstOrNull { it.type == DyteVideoDeviceType.FRONT } ?: devices.firstOrNull()
        }
        return selectedVideoDevice
    }

    private fun AudioDeviceInfo.toDyteAudioDevice(): DyteAudioDevice? {
        // The else branch returns null from the whole function, so mapNotNull drops outputs of any
        // other kind.
        val dyteType = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> DyteAudioDeviceType.SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> DyteAudioDeviceType.EARPIECE
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET -> DyteAudioDeviceType.WIRED
            // SCO, A2DP and LE headsets all map to BLUETOOTH, so two Bluetooth outputs differ only
            // by id.
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET -> DyteAudioDeviceType.BLUETOOTH
            else -> return null
        }
        // The platform's integer id as text is what setAudioDevice later compares against.
        return DyteAudioDevice(id.toString(), dyteType)
    }
}
