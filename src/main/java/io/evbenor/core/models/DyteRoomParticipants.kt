/*
 * Holds the room's four participant lists as they stood when the object was built. By contrast,
 * pinned, activeSpeaker and gridInfo are read live from the participant controller on every
 * access, so the two can disagree until a new DyteRoomParticipants arrives, for example through
 * onUpdate. Room-wide actions go to the participant, host and waitlist controllers.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.GridInfo
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

/**
 * The room's participants, and the actions on the room as a whole. Like the participant actions,
 * the actions are queued and return at once.
 */
class DyteRoomParticipants internal constructor(
    val waitlisted: List<DyteMeetingParticipant>,
    val joined: List<DyteMeetingParticipant>,
    val active: List<DyteMeetingParticipant>,
    val screenshares: List<DyteMeetingParticipant>,
    private val controllerContainer: IControllerContainer,
) {
    /**
     * Each instance gets its own thread, so calls on one instance keep their order but calls
     * spread over two instances do not.
     */
    private val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteRoomParticipants"))

    val pinned: DyteMeetingParticipant?
        get() = controllerContainer.participantController.pinnedParticipant

    val activeSpeaker: DyteMeetingParticipant?
        get() = controllerContainer.participantController.activeSpeaker

    val gridInfo: GridInfo
        get() = controllerContainer.participantController.getGridInfo()

    /** Asks the server for the participants of a page of the grid */
    fun setPage(pageNumber: Int) {
        // The page changes only once this runs on the serial thread, so gridInfo read right after
        // the call may still show the old page.
        serialScope.launch { controllerContainer.participantController.setPage(pageNumber) }
    }

    @Throws(Exception::class)
    fun muteAllAudio(allowUnmute: Boolean) {
        serialScope.launch { controllerContainer.hostController.muteAllAudio(allowUnmute) }
    }

    @Throws(Exception::class)
    fun muteAllVideo() {
        serialScope.launch { controllerContainer.hostController.muteAllVideo() }
    }

    @Throws(Exception::class)
    fun kickAll() {
        serialScope.launch { controllerContainer.hostController.kickAll() }
    }

    @Throws(Exception::class)
    fun acceptAllWaitingRequests() {
        serialScope.launch { controllerContainer.waitlistController.acceptAllWaitingRequests() }
    }
}
