package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice

/**
 * Hands the controllers the platform's utilities.
 */
internal interface IDytePlatformUtilsProvider {
    val controllerContainer: IControllerContainer
    val platformUtils: IDytePlatformUtils
    val platformPermissionUtils: IDytePlatformPermissionUtils
    val sfuUtils: IDyteSFUUtils
    val videoUtils: IDyteVideoUtils
    val mediaUtils: IDyteMediaUtils
    val peerConnectionUtils: IDytePeerConnectionUtils
}

/**
 * Audio routing and the audio and video devices.
 */
internal interface IDyteMediaUtils {
    fun routeAudioFromSpeakerphone()
    fun getAudioDevices(): List<DyteAudioDevice>
    fun setAudioDevice(device: DyteAudioDevice)
    fun getSelectedAudioDevice(): DyteAudioDevice
    fun getVideoDevices(): List<DyteVideoDevice>
    fun setVideoDevice(device: DyteVideoDevice)
    fun getSelectedVideoDevice(): DyteVideoDevice
}

/**
 * The local camera capture and the rendering context.
 */
internal interface IDytePeerConnectionUtils {
    fun getEglContext(): Any
    fun stopVideo()
    fun resumeVideo()
}

/**
 * A file read from a path or a content Uri, ready to upload.
 */
internal class PlatformFile(
    val name: String,
    val mimeType: String,
    val content: ByteArray,
    val size: Long,
)
