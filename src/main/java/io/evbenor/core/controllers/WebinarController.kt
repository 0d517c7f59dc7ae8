/*
 * Tracks webinar stage state for the local participant, sending stage requests, accept or reject
 * decisions and presenting start or stop over the socket controller as JSON payloads. Inbound
 * events update a pending list of present-requests and the isPresenting flag.
 * onRequestToPresentPeerAdded adds entries to the list, and onPeerAddedToStage and
 * onPeerRejectedToStage remove them. The bulk accept and reject methods read that list, so they
 * cover only requests already received.
 */
package io.evbenor.core.controllers

import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

internal class WebinarController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IWebinarController {
    /**
     * Only this class changes it: true after acceptRequestToPresent, false after
     * rejectRequestToPresent or onStoppedPresenting.
     */
    override var isPresenting = false
        private set

    /**
     * Pending requests in arrival order; adds are not deduplicated, and each removal drops every
     * entry with the given id.
     */
    internal val requestsToPresent = ArrayList<RequestToPresentParticipant>()

    /**
     * Sends the bare JSON string "REQUEST_TO_PRESENT", the same value onRequestedToPresent matches
     * on.
     */
    override suspend fun joinStage() {
        val payload =
            JsonPrimitive("REQUEST_TO_PRESENT")

        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REQUEST_TO_JOIN_STAGE, payload
        )
    }

    override suspend fun leaveStage() {
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.STOP_PRESENTING, null
        )
    }

    override fun onRequestedToPresent(requestType: String) {
        // Any other request type is ignored and triggers no event.
        when (requestType) {
            "REQUEST_TO_PRESENT" -> {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarPresentRequest)
            }
            else -> {}
        }
    }

    override suspend fun acceptRequestToPresent() {
        // The flag is set before the START_PRESENTING message is sent.
        isPresenting = true
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.START_PRESENTING, null
        )

        // Only the mediasoup SFU exposes the local tracks
        val sfuUtils = controllerContainer.platformUtilsProvider.sfuUtils
        // With any other sfuUtils implementation both tracks are null, so the assignment below
        // sets the video track to null.
        val selfTracks = (sfuUtils as? IDyteMediaSoupUtils)?.getSelfTrack() ?: Pair(null, null)

        val self = controllerContainer.selfController.self
        self._videoTrack = selfTracks.second

        // Both are turned off after the track is attached, so presenting starts with video and
        // audio off.
        self.disableVideo()
        self.disableAudio()
    }

    override suspend fun rejectRequestToPresent() {
        isPresenting = false
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.STOP_PRESENTING, null
        )
    }

    /**
     * Clears any pending request from this peer once it joins the stage.
     */
    override fun onPeerAddedToStage(peerId: String) {
        requestsToPresent.removeAll { it.id == peerId }

        if (peerId == controllerContainer.selfController.self.id) {
        }
    }

    override fun onPeerRejectedToStage(peerId: String) {
        requestsToPresent.removeAll { it.id == peerId }
    }

    /**
     * Clears the flag before triggering the event.
     */
    override fun onStoppedPresenting() {
        this.isPresenting = false

        controllerContainer.eventController.triggerEvent(DyteEventType.OnWebinarStoppedPresenting)
    }

    override fun onRequestToPresentPeerAdded(requestToPresentParticipant: RequestToPresentParticipant) {
        requestsToPresent.add(requestToPresentParticipant)
    }

    override suspend fun acceptRequest(id: String) {
        // Payload is a one-element array such as [{"id":"a"}], the same shape acceptAllRequest
        // uses for many ids.
        val arrayIds = buildJsonArray {
            addJsonObject { put("id", JsonPrimitive(id)) }
        }

        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST, arrayIds
        )
    }

    override suspend fun acceptAllRequest() {
        // With pending ids "a" and "b" this builds [{"id":"a"},{"id":"b"}]; with none, an empty
        // array is still sent.
        val arrayIds = buildJsonArray {
            for (requestToPresent: RequestToPresentParticipant in requestsToPresent) {
                addJsonObject { put("id", JsonPrimitive(requestToPresent.id)) }
            }
        }

        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_PRESENTING_REQUEST,
            arrayIds
        )
    }

    override suspend fun rejectRequest(id: String) {
        // Unlike acceptRequest, this sends a single object rather than an array.
        val idToReject = buildJsonObject {
            put("id", JsonPrimitive(id))
        }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
            idToReject
        )
    }

    override suspend fun rejectAllRequest() {
        // Sends one message per pending request, from a copy, as the rejections pushed back remove
        // them meanwhile. An empty list sends nothing.
        for (requestToPresent: RequestToPresentParticipant in requestsToPresent.toList()) {
            val idToReject = buildJsonObject {
                put("id", JsonPrimitive(requestToPresent.id))
            }
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.REJECT_PRESENTING_REQUEST,
                idToReject
            )
        }
    }
}
