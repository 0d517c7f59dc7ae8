// Stand-in for WebRTC's org.webrtc.EglBase, whose native stack cannot load here: it hands out a
// rendering context object that the renderers are initialised with, and draws nothing.
package org.webrtc

/**
 * One rendering context shared by the local capture and the renderers.
 */
class EglBase private constructor() {
    /** The context handed to [SurfaceViewRenderer.init]. */
    class Context internal constructor()

    val eglBaseContext: Context = Context()

    companion object {
        /**
         * Creates no EGL context here, unlike WebRTC's EglBase.create().
         */
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
