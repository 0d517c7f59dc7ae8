package io.evbenor.core.feat

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

abstract class DyteMeetingParticipant internal constructor(
  open val id: String,
  open val userId: String,
  open val name: String,
  open val picture: String?,
  open val isHost: Boolean,
  open val clientSpecificId: String?,
  open val flags: ParticipantFlags,
  internal val controllerContainer: IControllerContainer
) {
  internal var _videoTrack: Any? = null
  internal var _screenShareTrack: Any? = null
  internal var _audioEnabled = false
  internal var _videoEnabled = false
  /**
   * Each instance gets its own single thread, so the actions queued here run one at a time, in the
   * order they were called.
   */
  protected val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteMeetingParticipant"))

  val videoTrack: Any?
    get() = _videoTrack

  val screenShareTrack: Any?
    get() = _screenShareTrack

  /**
   * This reads through fetchAudioEnabled so that a subclass override also shows up here and in
   * toMap.
   */
  val audioEnabled: Boolean
    get() = fetchAudioEnabled()

  val videoEnabled: Boolean
    get() = fetchVideoEnabled()

  protected open fun fetchVideoEnabled(): Boolean {
    return _videoEnabled
  }

  protected open fun fetchAudioEnabled(): Boolean {
    return _audioEnabled
  }

  /** Disables audio of the participant */
  @Throws(Exception::class)
  open fun disableAudio() {
    // The call returns as soon as this is queued on serialScope, before the host controller runs.
    serialScope.launch { controllerContainer.hostController.muteAudio(this@DyteMeetingParticipant) }
  }

  /**
   * This builds a new map on each call, with flags as a nested map.
   */
  open fun toMap(): Map<String, Any?> {
    return HashMap<String, Any?>().apply {
      put("id", this@DyteMeetingParticipant.id)
      put("userId", this@DyteMeetingParticipant.userId)
      put("name", this@DyteMeetingParticipant.name)
      put("picture", this@DyteMeetingParticipant.picture)
      put("isHost", this@DyteMeetingParticipant.isHost)
      put("clientSpecificId", this@DyteMeetingParticipant.clientSpecificId)
      put("flags", this@DyteMeetingParticipant.flags.toMap())
      put("audioEnabled", this@DyteMeetingParticipant.audioEnabled)
      put("videoEnabled", this@DyteMeetingParticipant.videoEnabled)
    }
  }

  /** Disables video of the participant */
  @Throws(Exception::class)
  open fun disableVideo() {
    serialScope.launch { controllerContainer.hostController.muteVideo(this@DyteMeetingParticipant) }
  }

  /** Used to kick the participant from the meeting */
  @Throws(Exception::class)
  open fun kick() {
    serialScope.launch {
      controllerContainer.hostController.kick(this@DyteMeetingParticipant.id)
    }
  }

  /** Used to accept the participant request to join the meeting */
  @Throws(Exception::class)
  open fun acceptWaitListedRequest() {
    serialScope.launch {
      controllerContainer.waitlistController.acceptWaitlistedRequest(this@DyteMeetingParticipant)
    }
  }

  /** Used to reject the participant request to join the meeting */
  @Throws(Exception::class)
  open fun rejectWaitListedRequest() {
    serialScope.launch {
      controllerContainer.waitlistController.rejectWaitlistedRequest(this@DyteMeetingParticipant)
    }
  }

  /** Used to pin the participant */
  @Throws(Exception::class)
  open fun pin() {
    serialScope.launch {
      controllerContainer.hostController.pinParticipant(this@DyteMeetingParticipant)
    }
  }

  /** Used to unpin the participant */
  @Throws(Exception::class)
  open fun unpin() {
    // No participant is passed, so this does not depend on whether this participant is the pinned
    // one.
    serialScope.launch { controllerContainer.hostController.unpinParticipant() }
  }

  /** Indicates if the participant is pinned */
  fun isPinned(): Boolean {
    // This compares ids only, and gives false when nothing is pinned.
    return controllerContainer.participantController.pinnedParticipant?.id == this.id
  }

  /** To add a participant update listener */
  fun addParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
    serialScope.launch {
      controllerContainer.eventController.addParticipantUpdateListener(
        this@DyteMeetingParticipant,
        participantUpdateListener
      )
    }
  }

  /** To remove a participant update listener */
  fun removeParticipantUpdateListener(participantUpdateListener: DyteParticipantUpdateListener) {
    serialScope.launch {
      controllerContainer.eventController.removeParticipantUpdateListener(
        this@DyteMeetingParticipant,
        participantUpdateListener
      )
    }
  }

  /** To remove all participant update listeners */
  fun removeParticipantUpdateListeners() {
    // Queued on serialScope like add and remove, so it runs after an add that was called first.
    serialScope.launch {
      controllerContainer.eventController.removeParticipantUpdateListeners(this@DyteMeetingParticipant)
    }
  }

  /** Returns the video view of the participant */
  open fun getVideoView(): VideoView? {
    return controllerContainer.participantController.getVideoView(this)
  }

  /** Returns the video view of the participant's screen share */
  fun getScreenShareVideoView(): VideoView {
    return controllerContainer.participantController.getScreenShareView(this)
  }
}
