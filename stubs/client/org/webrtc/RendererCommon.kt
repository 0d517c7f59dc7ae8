// Stand-in for WebRTC's org.webrtc.RendererCommon, whose native stack cannot load here: only the
// scaling types a renderer can be set to.
package org.webrtc

object RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
