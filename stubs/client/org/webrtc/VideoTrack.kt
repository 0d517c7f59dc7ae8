// Stand-in for WebRTC's org.webrtc.VideoTrack, whose native stack cannot load here: it keeps the
// sinks attached to it so they can be inspected, and delivers no frames.
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val attachedSinks = CopyOnWriteArrayList<VideoSink>()

    /** The sinks attached now, in the order they were added. */
    val sinks: List<VideoSink>
        get() = attachedSinks.toList()

    /** A sink already attached is not added twice; null is rejected as the native track does. */
    fun addSink(sink: VideoSink?) {
        attachedSinks.addIfAbsent(requireNotNull(sink) { "The VideoSink is not allowed to be null" })
    }

    fun removeSink(sink: VideoSink?) {
        attachedSinks.remove(sink)
    }

    /** Ending the track detaches every sink. */
    override fun dispose() {
        attachedSinks.clear()
        super.dispose()
    }
}
