package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Host actions. Each method checks its preset permission first and throws
 * UnsupportedOperationException before any socket message is sent.
 */
internal class HostController(controllerContainer: IControllerContainer) :
  BaseController(controllerContainer), IHostController {

  /**
   * Takes a raw id, whereas the mute and pin methods read the id from the participant.
   */
  override suspend fun kick(id: String) {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanKickParticipant()) {
      throw UnsupportedOperationException("not allowed to kick participant")
    }
    getControllerContainer()
      .getSocketController()
      .sendMessage(OutboundMeetingEventType.KICK_PEER, JsonObject(hashMapOf("id" to JsonPrimitive(id))))
  }

  /**
   * Guarded by the same kick-participant permission as kick; there is no separate kick-all check.
   */
  override suspend fun kickAll() {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanKickParticipant()) {
      throw UnsupportedOperationException("not allowed to kick all")
    }
    getControllerContainer().getSocketController().sendMessage(OutboundMeetingEventType.KICK_ALL, null)
  }

  /**
   * The flag is sent under the key allowUnMute, so keep that spelling in the payload.
   */
  override suspend fun muteAllAudio(allowUnmute: Boolean) {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanMuteAudio()) {
      throw UnsupportedOperationException("not allowed to mute all audio")
    }
    getControllerContainer()
      .getSocketController()
      .sendMessage(
        OutboundMeetingEventType.MUTE_ALL_AUDIO,
        JsonObject(hashMapOf("allowUnMute" to JsonPrimitive(allowUnmute))),
      )
  }

  /**
   * Sent with no payload, unlike muteAllAudio, so there is no allowUnmute choice here.
   */
  override suspend fun muteAllVideo() {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanMuteVideo()) {
      throw UnsupportedOperationException("not allowed to mute all video")
    }
    getControllerContainer().getSocketController().sendMessage(OutboundMeetingEventType.MUTE_ALL_VIDEO, null)
  }

  /**
   * Uses the same mute-audio permission as muteAllAudio.
   */
  override suspend fun muteAudio(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanMuteAudio()) {
      throw UnsupportedOperationException("cant disable participant audio")
    }
    getControllerContainer()
      .getSocketController()
      .sendMessage(
        OutboundMeetingEventType.MUTE_PEER_AUDIO,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.getId()))),
      )
  }

  /**
   * Uses the same mute-video permission as muteAllVideo.
   */
  override suspend fun muteVideo(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanMuteVideo()) {
      throw UnsupportedOperationException("cant produce video")
    }
    getControllerContainer()
      .getSocketController()
      .sendMessage(
        OutboundMeetingEventType.MUTE_PEER_VIDEO,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.getId()))),
      )
  }

  override suspend fun pinParticipant(dyteMeetingParticipant: DyteMeetingParticipant) {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanPinParticipant()) {
      throw UnsupportedOperationException("not allowed to pin participant")
    }
    getControllerContainer()
      .getSocketController()
      .sendMessage(
        OutboundMeetingEventType.PIN_PARTICIPANT,
        JsonObject(hashMapOf("id" to JsonPrimitive(dyteMeetingParticipant.getId()))),
      )
  }

  /**
   * There is no separate unpin event; PIN_PARTICIPANT is reused, and the pin permission guards
   * both.
   */
  override suspend fun unpinParticipant() {
    if (!getControllerContainer().getPresetController().getPermissions().getHost().getCanPinParticipant()) {
      throw UnsupportedOperationException("not allowed to un-pin participant")
    }
    // a null id clears the pin
    getControllerContainer()
      .getSocketController()
      .sendMessage(
        OutboundMeetingEventType.PIN_PARTICIPANT,
        JsonObject(hashMapOf("id" to JsonPrimitive(null as String?))),
      )
  }
}
