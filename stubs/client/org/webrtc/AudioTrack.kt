// Stand-in for WebRTC's org.webrtc.AudioTrack, whose native stack cannot load here: an audio track
// that only records its enabled state.
package org.webrtc

/**
 * Takes an id here, unlike WebRTC's AudioTrack, which wraps a native track and also offers
 * setVolume.
 */
class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)
