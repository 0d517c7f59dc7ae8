/*
 * Declares creation and disposal of participant video views; getVideoView may return null here,
 * but DyteAndroidVideoUtils narrows it to non-null.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant

internal interface IDyteVideoUtils {
    fun getVideoView(
        participant: DyteMeetingParticipant,
    ): VideoView?

    fun getScreenShareView(
        participant: DyteMeetingParticipant,
    ): VideoView

    fun destroyView(participant: DyteMeetingParticipant)
    fun destroyAll()
}
