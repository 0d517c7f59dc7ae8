/*
 * Declares the controller-side contract: read-only feature objects and suspending lifecycle calls
 * for init, joining, leaving and release. Unlike the client interface, every lifecycle call here
 * is suspend. The join callbacks are plain () -> Unit, and leaveRoom takes no callbacks.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

/**
 * Base Controller interface for DyteClient
 */
internal interface IController {
  val self: DyteSelfParticipant
  val recording: DyteRecording
  /**
   * Named meetingParticipant here, while the client interface names the same type participants.
   */
  val meetingParticipant: DyteRoomParticipants
  val chat: DyteChat
  val polls: DytePoll
  val meta: DyteMeta
  val plugins: DytePlugins
  val webinar: DyteWebinar
  val liveStream: DyteLiveStream

  suspend fun init(dyteMeetingInfoV2: DyteMeetingInfoV2)
  suspend fun init(dyteMeetingInfo: DyteMeetingInfo)
  suspend fun joinRoom()
  suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit)
  suspend fun leaveRoom()
  suspend fun release()
}
