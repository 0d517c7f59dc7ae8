// Stand-in for WebRTC's org.webrtc.VideoSink, whose native stack cannot load here: a receiver a
// VideoTrack can be attached to. No frames are produced, so it declares no frame callback.
package org.webrtc

interface VideoSink
