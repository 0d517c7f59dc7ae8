package io.evbenor.core.platform

/**
 * The media server connection as the self controller drives it.
 */
internal interface IDyteSFUUtils {
    fun muteSelfAudio()
    fun unmuteSelfAudio()
    fun muteSelfVideo()
    fun unmuteSelfVideo()
    fun leaveCall()
}
