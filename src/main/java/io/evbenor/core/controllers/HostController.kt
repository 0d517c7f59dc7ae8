/*
 * Sends host moderation commands over the socket controller: kicking, muting audio or video, and
 * pinning. Every method first reads the host permissions from the preset controller and throws
 * UnsupportedOperationException when the matching flag is false, so nothing is sent without
 * permission. Single-participant actions send a JSON object keyed "id", and muting all audio sends
 * "allowUnMute". Kick-all and mute-all-video send a null payload. Unpinning reuses the pin event
 * with a null id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class HostController(controllerContainer: IControllerContainer) :
  BaseController(controllerContainer), IHostController {

  /**
   * Takes a raw id string, unlike muteAudio, muteVideo and pinParticipant, which read the id from
   * a participant object.
   */
  override suspend fun kick(id: String) {
    if (!controllerContainer.presetController.permissions.host.canKickParticipant) {
      throw UnsupportedOperationException("not allowed to kick participant")
    }
    controllerContainer
      .socketController
      .sendMessage(OutboundMeetingEventType.KICK_PEER, JsonObject(hashMapOf("id" to JsonPrimitive(id))))
  }

  /**
   * Shares the canKickParticipant flag with kick, so kicking everyone has no permission of its
   * own.
   */
  override suspend fun kickAll() {
    if (!controllerContainer.presetController.permissions.host.canKickParticipant) {
      throw UnsupportedOperationException("not allowed to kick all")
    }
    controllerContainer.socketController.sendMessage(OutboundMeetingEventType.KICK_ALL, null)
  }

  /**
   * The payload key is spelled allowUnMute with a capital M while the parameter is allowUnmute,
   * and the key string is what the socket message carries.
   */
  override suspend fun muteAllAudio(allowUnmute: Boolean) {
    if (!controllerContainer.presetController.permissions.host.canMuteAudio) {
      throw UnsupportedOperationException("not allowed to mute all audio")
    }
    controllerContainer
      .socketController
      .sendMessage(
        OutboundMeetingEventType.MUTE_ALL_AUDIO,
        JsonObject(hashMapOf("allowUnMute" to JsonPrimitive(allowUnmute))),
      )
  }

  /**
   * Unlike muteAllAudio, this sends no allow-unmute option, only the bare event.
   */
  override suspend fun muteAllVideo() {
    if (!controllerContainer.presetController.permissions.host.canMuteVideo) {
      throw UnsupportedOperationException("not allowed to mute all video")
    }
    controllerContainer.socketController.sendMessage(OutboundMeetingEventType.MUTE_ALL_VIDEO, null)
  }

  /**
   * Gated on canMuteAudio, the same flag that governs muteAllAudio.
   */
  override suspend fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!controllerContainer.presetController.permissions.host.canMuteAudio) {
      throw UnsupportedOperationException("cant disable participant audio")
    }
    controllerContainer
      .socketController
      .sendMessage(
        OutboundMeetingEventType.MUTE_PEER_AUDIO,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.id))),
      )
  }

  /**
   * Gated on canMuteVideo, the same flag as muteAllVideo.
   */
  override suspend fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!controllerContainer.presetController.permissions.host.canMuteVideo) {
      throw UnsupportedOperationException("cant produce video")
    }
    controllerContainer
      .socketController
      .sendMessage(
        OutboundMeetingEventType.MUTE_PEER_VIDEO,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.id))),
      )
  }

  /**
   * Pinning and unpinning share canPinParticipant and the PIN_PARTICIPANT event, and only the id
   * value differs.
   */
  override suspend fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!controllerContainer.presetController.permissions.host.canPinParticipant) {
      throw UnsupportedOperationException("not allowed to pin participant")
    }
    controllerContainer
      .socketController
      .sendMessage(
        OutboundMeetingEventType.PIN_PARTICIPANT,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.id))),
      )
  }

  override suspend fun unpinParticipant() {
    if (!controllerContainer.presetController.permissions.host.canPinParticipant) {
      throw UnsupportedOperationException("not allowed to un-pin participant")
    }
    // a null id clears the pin
    controllerContainer
      .socketController
      .sendMessage(
        OutboundMeetingEventType.PIN_PARTICIPANT,
        JsonObject(hashMapOf("id" to JsonPrimitive(null as String?))),
      )
  }
}
