/*
 * Declares waitlist handling. Room-join and peer-join payloads, plus waitlist socket events for
 * peers added, accepted, rejected and closed, are the inputs. The accept and reject calls are
 * suspending actions, and waitlistedParticipants exposes the current list.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

interface IWaitlistController {
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)
    suspend fun acceptAllWaitingRequests()
    /**
     * Identifies the peer by participant object rather than by id; rejectWaitlistedRequest takes
     * the same argument.
     */
    suspend fun acceptWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant)
    suspend fun rejectWaitlistedRequest(dyteMeetingParticipant: DyteMeetingParticipant)
    fun onWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded)
    fun onWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted)
    fun onWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected)
    fun onWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed)
    /**
     * Overload of the socket-payload version that takes a participant object, so a rejection can
     * be reported without a socket payload.
     */
    fun onWaitlistPeerRejected(dyteMeetingParticipant: DyteMeetingParticipant)
    val waitlistedParticipants: List<DyteMeetingParticipant>
}
