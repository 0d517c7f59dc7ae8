/*
 * Declares the internal contract of the client: meeting setup through init, entering and leaving a
 * room, teardown through release, read-only access to feature objects, and registration of event
 * listeners. init, joinRoom and leaveRoom each have a form without callbacks and a form taking
 * success and failure callbacks. init also accepts either DyteMeetingInfo or DyteMeetingInfoV2.
 * Listener registration comes in add/remove pairs, one pair for each of twelve event kinds. An
 * interface cannot enforce an order of calls, so implementations decide that.
 */
package io.evbenor.core

import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.listeners.DyteCameraEventsListener
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteDataUpdateListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteMicrophoneEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant

/**
 * For internal use: defines the methods exposed by the Dyte client.
 */
internal interface IDyteClient {

  /**
   * The participant that stands for the local user, exposed read-only.
   */
  val localUser: DyteSelfParticipant

  fun init(dyteMeetingInfo: DyteMeetingInfo)

  /**
   * Same setup as the one-argument form, with separate callbacks for completion and failure.
   */
  fun init(
    dyteMeetingInfo: DyteMeetingInfo,
    onInitCompleted: () -> Unit,
    onInitFailed: () -> Unit,
  )

  /**
   * Counterpart of the first init, taking DyteMeetingInfoV2 instead of DyteMeetingInfo.
   */
  fun init(dyteMeetingInfo: DyteMeetingInfoV2)

  /**
   * Callback form of the V2 init, mirroring the DyteMeetingInfo overload.
   */
  fun init(dyteMeetingInfo: DyteMeetingInfoV2, onInitCompleted: () -> Unit, onInitFailed: () -> Unit)

  fun joinRoom()
  /**
   * The callbacks are typed () -> Unit?, a function whose result may be null, not a nullable
   * function, so callers must still pass a lambda.
   */
  fun joinRoom(onRoomJoined: () -> Unit?, onRoomJoinFailed: () -> Unit?)

  fun leaveRoom()
  /**
   * The callbacks are typed as in joinRoom: the lambdas are required, and only their result is
   * nullable.
   */
  fun leaveRoom(onRoomLeft: () -> Unit?, onRoomLeaveFailed: () -> Unit?)

  /**
   * A teardown entry point declared separately from leaveRoom.
   */
  fun release()

  // features
  val participants: DyteRoomParticipants
  /**
   * Feature objects are read-only properties, so callers can reach them but cannot replace them.
   */
  val chat: DyteChat
  val recording: DyteRecording
  val polls: DytePoll
  val meta: DyteMeta
  val plugins: DytePlugins
  val webinar: DyteWebinar
  val liveStream: DyteLiveStream

  // listeners
  fun addMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)
  /**
   * Each remove takes the same listener type as its add, so a caller unregisters by passing the
   * instance it registered.
   */
  fun removeMeetingRoomEventsListener(meetingRoomEventsListener: DyteMeetingRoomEventsListener)

  fun addSelfEventsListener(selfEventsListener: DyteSelfEventsListener)
  fun removeSelfEventsListener(selfEventsListener: DyteSelfEventsListener)
  fun addParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)
  fun removeParticipantEventsListener(participantEventsListener: DyteParticipantEventsListener)

  fun addCameraEventsListener(cameraEventsListener: DyteCameraEventsListener)
  fun removeCameraEventsListener(cameraEventsListener: DyteCameraEventsListener)
  fun addMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener)
  fun removeMicrophoneEventsListener(microphoneEventsListener: DyteMicrophoneEventsListener)

  fun addPluginEventsListener(pluginEventsListener: DytePluginEventsListener)
  fun removePluginEventsListener(pluginEventsListener: DytePluginEventsListener)

  fun addLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)
  fun removeLiveStreamEventsListener(liveStreamEventsListener: DyteLiveStreamEventsListener)

  fun addWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)
  fun removeWaitlistEventsListener(waitlistEventsListener: DyteWaitlistEventsListener)

  fun addChatEventsListener(chatEventsListener: DyteChatEventsListener)
  fun removeChatEventsListener(chatEventsListener: DyteChatEventsListener)

  fun addRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)
  fun removeRecordingEventsListener(recordingEventsListener: DyteRecordingEventsListener)

  fun addPollEventsListener(pollEventsListener: DytePollEventsListener)
  fun removePollEventsListener(pollEventsListener: DytePollEventsListener)

  /**
   * Data updates have their own listener pair, separate from the per-feature event listeners.
   */
  fun addDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
  fun removeDataUpdateListener(dataUpdateListener: DyteDataUpdateListener)
}
