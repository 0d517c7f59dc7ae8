/*
 * Thin views over the meeting's controllers. Recording state and meeting facts are read live from
 * their controllers on every access, and DyteLiveStream holds nothing. DyteWebinar turns each
 * stage call into a coroutine on its own scope and returns before the controller has acted.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

enum class DyteRecordingState { IDLE, RECORDING }

/**
 * The meeting's recording state.
 */
class DyteRecording internal constructor(private val controllerContainer: IControllerContainer) {
    /**
     * Nothing is cached: each read asks the recording controller, so the value reflects that
     * moment.
     */
    val recordingState: DyteRecordingState
        get() = controllerContainer.recordingController.recordingState
}

/**
 * The meeting's facts.
 */
class DyteMeta internal constructor(private val controllerContainer: IControllerContainer) {
    val meetingTitle: String
        get() = controllerContainer.metaController.meetingTitle
    val roomName: String
        get() = controllerContainer.metaController.roomName
    val roomType: String
        get() = controllerContainer.metaController.roomType
    val meetingStartedTimestamp: String
        get() = controllerContainer.metaController.meetingStartedTimestamp
}

/**
 * The meeting's live stream; its events are registered on the client.
 */
class DyteLiveStream internal constructor()

/**
 * The webinar stage. A viewer asks to join the stage and, asked to present, accepts or rejects;
 * a host accepts or rejects the requests. The calls are queued and return at once.
 */
class DyteWebinar internal constructor(private val controllerContainer: IControllerContainer) {
    /**
     * There is one dedicated thread per DyteWebinar, so stage calls start in the order they are
     * made. SupervisorJob keeps one failed call from cancelling the scope, so later calls still
     * run.
     */
    private val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DyteWebinar"))

    /**
     * The value is read live. Right after requestToJoinStage or leaveStage returns, it may still
     * show the old value, because those calls run later on the serial thread.
     */
    val isPresenting: Boolean
        get() = controllerContainer.webinarController.isPresenting

    fun requestToJoinStage() {
        serialScope.launch { controllerContainer.webinarController.joinStage() }
    }

    fun leaveStage() {
        serialScope.launch { controllerContainer.webinarController.leaveStage() }
    }

    fun acceptRequestToPresent() {
        serialScope.launch { controllerContainer.webinarController.acceptRequestToPresent() }
    }

    fun rejectRequestToPresent() {
        serialScope.launch { controllerContainer.webinarController.rejectRequestToPresent() }
    }

    fun acceptRequest(id: String) {
        serialScope.launch { controllerContainer.webinarController.acceptRequest(id) }
    }

    fun acceptAllRequest() {
        serialScope.launch { controllerContainer.webinarController.acceptAllRequest() }
    }

    fun rejectRequest(id: String) {
        serialScope.launch { controllerContainer.webinarController.rejectRequest(id) }
    }

    fun rejectAllRequest() {
        serialScope.launch { controllerContainer.webinarController.rejectAllRequest() }
    }
}
