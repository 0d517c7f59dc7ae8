// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer, whose native stack cannot load here: a
// plain View that can be inflated from a layout, records the context and scaling it was given, and
// is attached to video tracks as a sink. It draws nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SurfaceViewRenderer : View, VideoSink {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /** The rendering context given to [init]; null until then. */
    var eglContext: EglBase.Context? = null
        private set

    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

    /** The scaling last set with [setScalingType]. */
    val currentScalingType: RendererCommon.ScalingType
        get() = scaling

    fun init(sharedContext: EglBase.Context?, rendererEvents: Any?) {
        // rendererEvents is ignored, and a second init just replaces the context; WebRTC's
        // renderer throws IllegalStateException when already initialised.
        eglContext = sharedContext
    }

    /** Gives up the rendering context; only another [init] gives it one again. */
    fun release() {
        eglContext = null
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        scaling = scalingType
    }
}
