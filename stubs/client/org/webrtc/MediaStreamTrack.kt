// Stand-in for WebRTC's org.webrtc.MediaStreamTrack, whose native stack cannot load here: a track
// with an id and a kind that records whether it is enabled and whether it has ended. It carries no
// media.
package org.webrtc

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    enum class State { LIVE, ENDED }

    @Volatile
    private var enabled = true

    @Volatile
    private var state = State.LIVE

    fun id(): String = id

    fun kind(): String = kind

    fun enabled(): Boolean = enabled

    /** Returns true, as the native track does when the flag was applied. */
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun state(): State = state

    /** Ends the track; it stays ENDED. */
    open fun dispose() {
        // Later calls still answer here, and state() gives ENDED; on WebRTC's disposed track they
        // throw IllegalStateException.
        state = State.ENDED
    }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}
