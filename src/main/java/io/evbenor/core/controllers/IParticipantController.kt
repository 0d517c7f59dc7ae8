/*
 * Declares the participant contract. Room-state and join payloads from the socket layer seed the
 * participant set, and per-peer socket events update it: join, leave, audio and video mute, pin,
 * active speaker, screen share and selected peers. Callers then read views and grid info back out.
 * The handle and on methods take socket payload models directly, so an implementation sits between
 * socket events and views. setPage is the only suspending call in this interface.
 */
package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

internal interface IParticipantController {
    val meetingRoomParticipants: DyteRoomParticipants
    /**
     * Nullable, so callers must handle the case where no peer is pinned; onPeerPinned and
     * onPeerUnpinned are the inputs paired with this value.
     */
    val pinnedParticipant: DyteMeetingParticipant?
    val activeSpeaker: DyteMeetingParticipant?
    fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel)
    fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel)
    fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser)
    fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel)
    fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel)
    fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel)
    fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)
    fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel)
    fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel)
    fun onPeerUnpinned()
    fun onActiveSpeaker(id : String)
    fun onNoActiveSpeaker()
    /**
     * The track is typed as Any, so this contract fixes no media track type and leaves the
     * accepted type to the implementation.
     */
    fun onPeerScreenShareStarted(participant : DyteMeetingParticipant,  screenshareTrack: Any)
    fun onPeerScreenShareEnded(participant: DyteMeetingParticipant)
    fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel)
    suspend fun setPage(newPageNumber: Int)
    /**
     * Declared nullable, unlike getScreenShareView, which is declared to always return a view.
     */
    fun getVideoView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView?
    fun getScreenShareView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView
    fun getGridInfo(): GridInfo
}
