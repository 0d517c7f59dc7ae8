/*
 * Renders one participant's camera or screen-share video track into a WebRTC SurfaceViewRenderer
 * inflated from a layout. Construction inflates the layout and looks up the renderer. setup stores
 * the participant and the controller container and initialises the renderer with the shared EGL
 * context, so it must run before either render method. renderVideo and renderScreenShare attach
 * the chosen track as a sink and show the renderer, or hide it when no track applies. release
 * detaches both tracks and frees the renderer.
 */
package io.evbenor.core

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class VideoView : LinearLayout {
  private var videoRenderer: SurfaceViewRenderer? = null

  private var participant: DyteMeetingParticipant? = null
  private var controllerContainer: IControllerContainer? = null

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr,
  ) {
    init(context)
  }

  /**
   * Every constructor funnels here, so videoRenderer is looked up whichever constructor the
   * inflater uses.
   */
  private fun init(context: Context) {
    inflate(context, R.layout.view_video, this)
    videoRenderer = findViewById(R.id.video_renderer)
  }

  internal fun setup(
    controllerContainer: IControllerContainer,
    dyteParticipant: DyteMeetingParticipant,
  ) {
    participant = dyteParticipant
    this.controllerContainer = controllerContainer
    activate()
  }

  private fun activate() {
    videoRenderer?.apply {
      setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
    }

    // requireNotNull throws if setup has not stored a container, and the cast fails unless the
    // provider returns an EglBase.Context.
    videoRenderer?.init(
      requireNotNull(controllerContainer)
        .platformUtilsProvider
        .peerConnectionUtils
        .getEglContext() as EglBase.Context,
      null,
    )
  }

  fun renderVideo() {
    try {
      val currentParticipant = participant
      val videoTrack =
        if (currentParticipant?.videoEnabled == true) {
          currentParticipant.videoTrack as? VideoTrack
        } else {
          null
        }

      if (videoTrack != null) {
        videoRenderer?.visibility = View.VISIBLE

        // Removing the sink before adding it leaves exactly one registration of the renderer on
        // this track after each call.
        videoTrack.removeSink(videoRenderer)
        videoTrack.addSink(videoRenderer)
      } else {
        videoRenderer?.visibility = View.GONE
      }
    } catch (ex: Exception) {
      // Failures are printed and swallowed, so callers never receive an exception from this
      // method.
      ex.printStackTrace()
    }
  }

  /**
   * Unlike renderVideo, this checks only whether _screenShareTrack is present, with no enabled
   * flag and no try/catch.
   */
  fun renderScreenShare() {
    val screenshareTrack =
      if (participant?._screenShareTrack != null) {
        participant?.screenShareTrack as VideoTrack
      } else {
        null
      }

    if (screenshareTrack != null) {
      videoRenderer?.visibility = View.VISIBLE

      screenshareTrack.removeSink(videoRenderer)
      screenshareTrack.addSink(videoRenderer)
    } else {
      videoRenderer?.visibility = View.GONE
    }
  }

  /**
   * Detaches the renderer from the tracks, also from a camera track whose video was turned off,
   * and releases the renderer.
   */
  fun release() {
    if (participant?.videoTrack != null) {
      val video = participant?.videoTrack as? VideoTrack
      video?.removeSink(videoRenderer)
    }

    if (participant?._screenShareTrack != null) {
      val screenshareTrack = participant?.screenShareTrack as VideoTrack?
      screenshareTrack?.removeSink(videoRenderer)
    }
    // The renderer is released only after both removeSink calls, so neither track still holds it
    // as a sink.
    videoRenderer?.release()
  }
}
