package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant

/**
 * For internal use: Interface to define exposed methods from Host Controller
 */
internal interface IHostController {
  /**
   * HostController throws UnsupportedOperationException when the preset lacks the permission.
   */
  suspend fun muteAllAudio(allowUnmute: Boolean)

  suspend fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant)

  suspend fun muteAllVideo()

  suspend fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant)

  suspend fun kickAll()

  /**
   * Takes a participant id rather than a participant object.
   */
  suspend fun kick(id: String)

  suspend fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant)

  suspend fun unpinParticipant()
}
