/*
 * Holds the WebRTC rendering context and the local camera and microphone tracks, creating each
 * track the first time it is read. The camera id is never stored here; it is read through
 * selectedCameraId each time, so a camera chosen elsewhere takes effect at once. stopVideo and
 * resumeVideo only toggle the track's enabled flag, which also decides whether a lost camera gets
 * reported.
 */
package io.evbenor.core.platform

import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * The rendering context and the local tracks: the camera track, capturing from the camera
 * selectedCameraId names, and the microphone track. Both are created on first use.
 * onCameraLost runs when the camera in use goes away while the camera track is enabled.
 */
internal class DyteAndroidPeerConnectionUtils(
    context: Context,
    private val selectedCameraId: () -> String?,
    private val onCameraLost: () -> Unit,
) : IDytePeerConnectionUtils {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val eglBase = EglBase.create()
    private var cameraTrack: VideoTrack? = null

    /** The camera the camera track captures from. */
    val cameraId: String?
        get() = selectedCameraId()

    /**
     * The synchronized getter makes two first reads create a single track. stopVideo and
     * resumeVideo go through it, so they also create the track if none exists.
     */
    val videoTrack: VideoTrack
        @Synchronized get() = cameraTrack ?: startCamera()

    /**
     * lazy is synchronized by default, so each instance makes one microphone track.
     */
    val audioTrack: AudioTrack by lazy { AudioTrack("microphone-${UUID.randomUUID()}") }

    override fun getEglContext(): Any = eglBase.eglBaseContext

    override fun stopVideo() {
        videoTrack.setEnabled(false)
    }

    override fun resumeVideo() {
        videoTrack.setEnabled(true)
    }

    /**
     * Creates the camera track and watches the cameras, so that losing the one in use is reported.
     */
    private fun startCamera(): VideoTrack {
        val track = VideoTrack("camera-${UUID.randomUUID()}")
        cameraTrack = track
        selectedCameraId() // fixes the camera in use now, while it is still listed
        cameraManager.registerAvailabilityCallback(object : CameraManager.AvailabilityCallback() {
            override fun onCameraUnavailable(cameraId: String) {
                // This compares against the current cameraId, so after a camera switch only the
                // new camera's loss counts. A track disabled by stopVideo ignores the loss.
                if (cameraId == this@DyteAndroidPeerConnectionUtils.cameraId && track.enabled()) {
                    onCameraLost()
                }
            }
        }, Handler(Looper.getMainLooper()))
        return track
    }
}
