/*
 * Tracks recording from two sources that don't affect each other. A count of recorder peers drives
 * the started and stopped events. A recording state is set from state changes and raises no event
 * here.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteRecordingState

/**
 * The meeting's recording state, from the server's recording pushes and the recorder peers in the
 * room.
 */
internal class RecordingController(controllerContainer: IControllerContainer) : BaseController(controllerContainer) {
    private var recorderPeers = 0

    var recordingState = DyteRecordingState.IDLE
        private set

    fun onRecordingPeerJoined() {
        // Started fires on every join, so a second recorder joining fires it again.
        recorderPeers++
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStarted)
    }

    fun onRecordingPeerLeft() {
        // The count is clamped at zero. Two joins followed by three leaves fire stopped on the
        // second and third leaves, and the count ends at 0.
        recorderPeers--
        if (recorderPeers <= 0) {
            recorderPeers = 0
            controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStopped)
        }
    }

    /**
     * Returns whether the state changed.
     */
    fun onRecordingStateChanged(isRecording: Boolean): Boolean {
        val newState = if (isRecording) DyteRecordingState.RECORDING else DyteRecordingState.IDLE
        // Repeating the current state returns false and changes nothing.
        if (newState == recordingState) return false
        recordingState = newState
        return true
    }
}
