/*
 * Keeps the list of peers in the waiting room, seeded when the room is joined and changed by
 * waitlist pushes and by peers joining. For a host it sends accept and reject requests after
 * checking the preset's host right. Those send methods leave the list alone; it changes in the
 * push handlers. Pushes about this client's own peer id update self's waitlist status instead, and
 * an acceptance starts the room join on serialScope.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The waiting room: a host sees the waiting peers and admits or rejects them; a waiting self is
 * told the host's answer and, once admitted, joins.
 */
internal class WaitlistController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IWaitlistController {

    /**
     * Holds each entry under its waitlist peer id; the add path keeps ids unique.
     */
    override val waitlistedParticipants = arrayListOf<DyteMeetingParticipant>()

    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        // Goes through onWaitlistPeerAdded, so each peer already waiting raises
        // OnWaitListPeerJoined and duplicates are skipped.
        webSocketJoinRoomModel.waitlistedPeers?.forEach { onWaitlistPeerAdded(it) }
    }

    override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        // A peer now in the meeting leaves the list without any waitlist event.
        waitlistedParticipants.removeAll { it.id == meetingPeerUser.id }
    }

    private fun checkCanAccept() {
        // The acceptWaitingRequests host right gates all three actions, accept-all included;
        // without it they throw before sending.
        if (!controllerContainer.presetController.permissions.host.canAcceptWaitingRequests) {
            throw UnsupportedOperationException("not allowed to accept or reject waiting requests")
        }
    }

    override suspend fun acceptAllWaitingRequests() {
        checkCanAccept()
        // No payload: the request covers every waiting peer.
        controllerContainer.socketController.sendMessage(OutboundMeetingEventType.ACCEPT_ALL_WAITING_REQUESTS, null)
    }

    override suspend fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant) {
        checkCanAccept()
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.ACCEPT_WAITING_REQUEST,
            JsonObject(mapOf("id" to JsonPrimitive(dyteMeetingParticipant.id))),
        )
    }

    override suspend fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant) {
        checkCanAccept()
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.REJECT_WAITING_REQUEST,
            JsonObject(mapOf("id" to JsonPrimitive(dyteMeetingParticipant.id))),
        )
    }

    override fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        // An id already listed is ignored, so seeding and a later push for the same peer add it
        // only once.
        if (waitlistedParticipants.any { it.id == webSocketWaitlistPeerAdded.id }) return
        // Built with no host right, no recorder or hidden flag and no client-specific id.
        val participant = DyteParticipant(
            id = webSocketWaitlistPeerAdded.id,
            userId = webSocketWaitlistPeerAdded.userId,
            name = webSocketWaitlistPeerAdded.name,
            picture = webSocketWaitlistPeerAdded.picture,
            isHost = false,
            clientSpecificId = null,
            flags = ParticipantFlags(recorder = false, hiddenParticipant = false),
            dyteMobileClient = controllerContainer,
        )
        waitlistedParticipants.add(participant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerJoined(participant))
    }

    /**
     * Self admitted: the join that was put on hold runs again.
     */
    override fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        // Compared with this client's peer id from MetaController, so self's acceptance never
        // touches the list.
        if (webSocketWaitlistPeerAccepted.id == controllerContainer.metaController.peerId) {
            updateSelfStatus(WaitListStatus.ACCEPTED)
            // Launched, not awaited: this handler returns before the join finishes, and a failed
            // join is not seen here.
            serialScope.launch { controllerContainer.roomNodeController.joinRoom() }
            return
        }
        // Unknown ids are ignored; a known peer is removed and reported.
        waitlistedParticipants.firstOrNull { it.id == webSocketWaitlistPeerAccepted.id }?.let {
            waitlistedParticipants.remove(it)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerAccepted(it))
        }
    }

    override fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        if (webSocketWaitlistPeerRejected.id == controllerContainer.metaController.peerId) {
            updateSelfStatus(WaitListStatus.REJECTED)
            return
        }
        // Delegates to the participant overload, so removal and the rejected event happen in one
        // place.
        waitlistedParticipants.firstOrNull { it.id == webSocketWaitlistPeerRejected.id }?.let { onWaitlistPeerRejected(it) }
    }

    override fun onWaitlistPeerRejected(dyteMeetingParticipant: DyteMeetingParticipant) {
        // Removes by equality with the given object.
        waitlistedParticipants.remove(dyteMeetingParticipant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerRejected(dyteMeetingParticipant))
    }

    override fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        waitlistedParticipants.firstOrNull { it.id == webSocketWaitlistPeerClosed.id }?.let {
            waitlistedParticipants.remove(it)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnWaitListPeerClosed(it))
        }
    }

    private fun updateSelfStatus(status: WaitListStatus) {
        // The status is stored before the event, so listeners read the new value from self.
        controllerContainer.selfController.self._waitListStatus = status
        controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(status))
    }
}
