/*
 * Keeps the meeting's participant lists in step with socket events and raises an event through the
 * event controller after each change. Joining peers are split into hidden ones (hidden or recorder
 * flag) and visible ones, and only the visible ones take part in audio, video, pin and speaker
 * updates. Visible peers also feed a capped active list that backs the current grid page. setPage
 * asks the server for a page, and processNewPage merges the returned peer ids into that active
 * list. init must run before any join, leave, screenshare or page call, because updatePageCount
 * reads the lateinit grid info.
 */
package io.evbenor.core.controllers

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.models.DyteParticipant
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketGetPageModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class ParticipantController(
    controllerContainer: IControllerContainer
) : BaseController(controllerContainer), IParticipantController {

    /**
     * Visible peers, looked up by id in every handler. handleRoomJoined also puts the local self
     * in this list.
     */
    private val joinedParticipants = arrayListOf<DyteMeetingParticipant>()
    /**
     * The participants shown on the current grid page. onPeerJoined appends only while the list is
     * below maxVideoCount, and processNewPage rewrites it for a new page.
     */
    private val activeParticipants = arrayListOf<DyteMeetingParticipant>()
    private val screenshareParticipants = arrayListOf<DyteMeetingParticipant>()
    /**
     * Peers with the hidden or recorder flag. They are never added to joinedParticipants, so mute,
     * video, pin and speaker lookups never find them.
     */
    private val hiddenParticipants = arrayListOf<DyteMeetingParticipant>()
    /**
     * Built once from these list objects, the waitlist's list and the container.
     * OnParticipantsUpdate events carry this object.
     */
    override val meetingRoomParticipants: DyteRoomParticipants =
        DyteRoomParticipants(
            controllerContainer.waitlistController.waitlistedParticipants,
            joinedParticipants,
            activeParticipants,
            screenshareParticipants,
            controllerContainer
        )

    private var _pinnedParticipant: DyteMeetingParticipant? = null
    override val pinnedParticipant: DyteMeetingParticipant?
        get() = _pinnedParticipant

    private var _activeSpeaker: DyteMeetingParticipant? = null
    override val activeSpeaker: DyteMeetingParticipant?
        get() = _activeSpeaker

    /**
     * Assigned by init. updatePageCount and getGridInfo read it, so calling them before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var gridPagesInfo: GridInfo

    /**
     * The last page passed to setPage. While it is nonzero, onSelectedPeers ignores server
     * selections.
     */
    private var requestedPageNumber = 0

    override fun init() {
        gridPagesInfo = GridInfo(0, 0, false, false)
    }

    /**
     * A participant with video off gets null without videoUtils being asked.
     */
    override fun getVideoView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView? {
        if(!dyteMeetingParticipant.videoEnabled)
            return null
        return controllerContainer.platformUtilsProvider.videoUtils.getVideoView(dyteMeetingParticipant)
    }

    override fun getScreenShareView(dyteMeetingParticipant: DyteMeetingParticipant): VideoView {
        return controllerContainer.platformUtilsProvider.videoUtils.getScreenShareView(dyteMeetingParticipant)
    }

    /**
     * A hidden or recorder peer returns early: it changes neither the page count nor the active
     * list and raises no join event. A recorder only notifies the recording controller.
     */
    override fun onPeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        val participant = getDyteParticipant(meetingPeerUser)
        val is_hidden_participant = participant.flags.hiddenParticipant
        val isRecorder = participant.flags.recorder
        if(is_hidden_participant || isRecorder){
            hiddenParticipants.add(participant)
            if(isRecorder)
                controllerContainer.recordingController.onRecordingPeerJoined()
            return
        }
        joinedParticipants.add(participant)
        updatePageCount()
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerJoin(participant))
        // Example: with maxVideoCount 6 and six active peers, a seventh peer joins the joined list
        // only, and updatePageCount above raises the page count.
        if(activeParticipants.size < controllerContainer.presetController.maxVideoCount) {
            activeParticipants.add(participant)
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnActiveParticipantsChanged(activeParticipants)
            )
        }

    }

    /**
     * Looks the id up in joinedParticipants first, then in hiddenParticipants. An id found in
     * neither list leaves peer_to_remove null, and the method does nothing.
     */
    override fun onPeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        var is_hidden_participant_left = false
        var peer_to_remove = joinedParticipants.firstOrNull{it.id == webSocketPeerLeftModel.id}
        if(peer_to_remove == null){
            peer_to_remove = hiddenParticipants.firstOrNull { it.id == webSocketPeerLeftModel.id }
            if(peer_to_remove!=null) {
                if(peer_to_remove.flags.recorder)
                    controllerContainer.recordingController.onRecordingPeerLeft()
                hiddenParticipants.remove(peer_to_remove)
                is_hidden_participant_left = true
            }
        }
        // A hidden peer's exit needs only the list removal and the recorder notice above, so all
        // the visible cleanup is skipped.
        if(!is_hidden_participant_left) {
            peer_to_remove?.let { removed_peer ->
                val screenshare_participant =
                    screenshareParticipants.firstOrNull { it.id == removed_peer.id }
                // The screenshare view is destroyed before the entry leaves the list and the ended
                // event fires.
                screenshare_participant?.let {
                    controllerContainer.platformUtilsProvider.videoUtils.destroyView(it)
                    screenshareParticipants.remove(it)
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerScreenShareEnded(it))
                }
                joinedParticipants.remove(removed_peer)
                // removeAll matches by id and reports whether anything went, so the active-change
                // event fires only when the peer was on the page.
                val removedFromActive = activeParticipants.removeAll { it.id == removed_peer.id }
                updatePageCount()
                if(removedFromActive){
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnActiveParticipantsChanged(activeParticipants))
                }
                // Unpinned is raised before the pin is cleared, and both happen before OnPeerLeft.
                if(removed_peer.id == pinnedParticipant?.id) {
                    controllerContainer.eventController
                        .triggerEvent(DyteEventType.OnPeerUnpinned(requireNotNull(pinnedParticipant)))
                    _pinnedParticipant = null
                }
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerLeft(removed_peer)
                )
            }
        }
    }


    /**
     * Example with maxVideoCount 6: 6 joined gives 1 + 0 = 1 page, and 13 joined gives 1 + ceil(13
     * / 6) = 1 + 3 = 4 pages. The default argument keeps the current page number.
     */
    private fun updatePageCount(
        currentPageNumber: Int = gridPagesInfo.currentPageNumber
    ){
        val onePageCount = 1
        val multiplePagesCount = if(joinedParticipants.size > controllerContainer
                                                .presetController.maxVideoCount){
                ceil(joinedParticipants.size.toFloat() /
                controllerContainer.presetController.maxVideoCount.toFloat()).toInt()
            }
            else{
                0
            }
        val pageCount = onePageCount + multiplePagesCount
        // With 4 pages, page 0 has next but no previous, and page 3 has previous but no next.
        val isNextAvailable = currentPageNumber < pageCount - 1
        val isPrevAvailable = currentPageNumber > 0
        val newGridInfo = gridPagesInfo.copy(
            pageCount = pageCount,
            currentPageNumber = currentPageNumber,
            isNextAvailable = isNextAvailable,
            isPrevAvailable = isPrevAvailable
        )
        // copy makes GridInfo a data class, so this compares by value. OnParticipantsUpdate fires
        // only when the count, the page or a flag actually changed.
        if(newGridInfo != gridPagesInfo) {
            gridPagesInfo = newGridInfo
            controllerContainer.eventController
                .triggerEvent(DyteEventType.OnParticipantsUpdate(meetingRoomParticipants))
        }
    }

    /**
     * An unknown peer id, or a hidden peer, is silently ignored.
     */
    override fun onPeerAudioMuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        joinedParticipants.firstOrNull { it.id == webSocketPeerMuteModel.peerId }?.let {
            it._audioEnabled = false
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerAudioUpdate(it))
        }
    }

    override fun onPeerAudioUnmuted(webSocketPeerMuteModel: WebSocketPeerMuteModel) {
        joinedParticipants.firstOrNull { it.id == webSocketPeerMuteModel.peerId }?.let {
            it._audioEnabled = true
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerAudioUpdate(it))
        }
    }

    /**
     * The consumer id must be non-null, or requireNotNull throws. Audio consumers are skipped.
     * videoEnabled is cleared only when the consumer's app data says screenShare is false, so a
     * screenshare consumer or a missing value leaves it alone.
     */
    override fun onPeerVideoMuted(webSocketConsumerClosedModel: WebSocketConsumerClosedModel) {
        val kind = controllerContainer.mediaSoupController
            .getConsumerType(requireNotNull(webSocketConsumerClosedModel.id))
        if("audio" == kind)
            return
        val appData = controllerContainer.mediaSoupController
            .getAppDataFromConsumerId(requireNotNull(webSocketConsumerClosedModel.id))
        val peerId = appData?.peerId
        peerId?.let{
            joinedParticipants.firstOrNull { it.id == peerId }?.let {
                if(appData?.screenShare == false) {
                    it._videoEnabled = false
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(it))
                }
            }
        }
    }

    /**
     * Unlike the mute path, a null consumer id is ignored, and the work runs later on serialScope
     * switched to the Main dispatcher. The method returns before videoEnabled is set or the event
     * fires.
     */
    override fun onPeerVideoUnmuted(webSocketConsumerResumedModel: WebSocketConsumerResumedModel) {
        webSocketConsumerResumedModel.id?.let{id ->
            serialScope.launch{
                withContext(Dispatchers.Main){
                    val appData = controllerContainer.mediaSoupController.getAppDataFromConsumerId(id)
                    appData?.peerId?.let { peerId ->
                        joinedParticipants.firstOrNull { it.id == peerId }?.let {
                            if(appData.screenShare == false) {
                                it._videoEnabled = true
                                controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(it))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a joined peer can be pinned. Any current pin, even the same peer, gets OnPeerUnpinned
     * before the new OnPeerPinned.
     */
    override fun onPeerPinned(webSocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        joinedParticipants.firstOrNull { it.id == webSocketPeerPinnedModel.peerId }?.let {
            _pinnedParticipant?.let { controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerUnpinned(it)) }
            _pinnedParticipant = it
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerPinned(it))
        }
    }

    /**
     * The pin is always cleared, but the unpinned event fires only when something was pinned.
     */
    override fun onPeerUnpinned() {
        _pinnedParticipant?.let {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerUnpinned(it))
        }
        _pinnedParticipant = null
    }

    /**
     * An id not in joinedParticipants sets the active speaker to null and raises no event.
     * onNoActiveSpeaker would raise one.
     */
    override fun onActiveSpeaker(id: String) {
        _activeSpeaker = joinedParticipants.firstOrNull{ it.id == id}
        _activeSpeaker?.let {
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnActiveSpeakerChanged(requireNotNull(_activeSpeaker))
            )
        }
    }

    override fun onNoActiveSpeaker() {
        _activeSpeaker = null
        controllerContainer.eventController
            .triggerEvent(DyteEventType.OnNoActiveSpeaker)
    }

    /**
     * Each peer in the room state is replayed through onPeerJoined, so hidden filtering and the
     * active cap apply as for live joins.
     */
    override fun handleRoomState(webSocketRoomStateModel: WebSocketRoomStateModel) {
        webSocketRoomStateModel.roomState?.peers?.forEach { onPeerJoined(it) }
    }

    /**
     * Adds self to joinedParticipants without recomputing pages or raising events. The initial pin
     * is likewise set with no OnPeerPinned event, and only if that peer is already joined.
     */
    override fun handleRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        joinedParticipants.add(controllerContainer.selfController.self)
        if(!webSocketJoinRoomModel.pinnedPeerId.isNullOrEmpty()){
            joinedParticipants.firstOrNull{ it.id == webSocketJoinRoomModel.pinnedPeerId }?.let{
                _pinnedParticipant = it
            }
        }
    }

    /**
     * Server selections apply only while page 0 is requested. Self is added, except in a WEBINAR
     * room where self must be presenting. The result is then processed as page 0.
     */
    override fun onSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        if(requestedPageNumber != 0)
            return
        val peerIds = arrayListOf<String>()
        peerIds.addAll(webSocketSelectedPeersModel.peerIds ?: listOf())
        if(controllerContainer.metaController.roomType == "WEBINAR"){
            if(controllerContainer.webinarController.isPresenting)
                peerIds.add(controllerContainer.selfController.self.id)
        }
        else{
            peerIds.add(controllerContainer.selfController.self.id)
        }
        processNewPage(peerIds, 0)

    }

    /**
     * A negative page throws. requestedPageNumber is set before the request, so onSelectedPeers
     * stops applying as soon as a nonzero page is asked for. The call suspends until the socket
     * reply arrives.
     */
    override suspend fun setPage(newPageNumber: Int) {
        if (newPageNumber < 0) {
            throw IllegalArgumentException("page number cant be less than 0")
        }
        requestedPageNumber = newPageNumber
        val prevPageResponse = controllerContainer.socketController
            .sendMessage(
                OutboundMeetingEventType.GET_PAGE,
                JsonObject(
                    hashMapOf(
                        "pageNum" to JsonPrimitive(newPageNumber)
                    )
                )
            )
        val pageModel = controllerContainer.socketMessageResponseParser
            .parseResponse(prevPageResponse as String)
            .payload as WebSocketGetPageModel
        // A null or empty peer list leaves the active list and the grid info unchanged, including
        // the page number.
        pageModel.peerIds?.let {
            if(it.isNotEmpty())
                processNewPage(pageModel.peerIds, pageNum = newPageNumber)
        }

    }

    /**
     * Example: active [A, B, C] and new page [B, D] give add [D] and remove [A, C]. Removing A at
     * index 0 and inserting D gives [D, B, C]. Removing C then gives [D, B]. Peers that stay keep
     * their slots, and the order of the new page is not copied.
     */
    private fun processNewPage(peerIds: List<String>, pageNum: Int){
        val newPageParticipants = getParticipantsArrayFrom(peerIds)
        val participantsToAdd = getDiff(a = newPageParticipants, b = activeParticipants).toMutableList()
        val participantsToRemove = getDiff(a = activeParticipants, b = newPageParticipants)
        var activeParticipantChanged = false
        if(participantsToAdd.isNotEmpty() || participantsToRemove.isNotEmpty())
            activeParticipantChanged = true
        // participants leaving the page are replaced in place by new ones
        participantsToRemove.forEach {
            val index = activeParticipants.indexOfFirst { participant -> participant.id == it.id }
            activeParticipants.removeAt(index)
            participantsToAdd.firstOrNull()?.let { elementToAdd ->
                activeParticipants.add(index, elementToAdd)
                participantsToAdd.remove(elementToAdd)
            }
        }
        participantsToAdd.forEach {
            activeParticipants.add(it)
        }
        // Records the requested page number in the grid info, even when the active list did not
        // change.
        updatePageCount(pageNum)
        if(activeParticipantChanged)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnActiveParticipantsChanged(activeParticipants))
    }

    /**
     * Keeps the order of peerIds. Ids not in joinedParticipants are dropped, except self's id,
     * which maps to the self object.
     */
    private fun getParticipantsArrayFrom(peerIds: List<String>): List<DyteMeetingParticipant> {
        val newPageArray = arrayListOf<DyteMeetingParticipant>()
        peerIds.forEach { peerId ->
            joinedParticipants.firstOrNull{it.id == peerId}?.let {
                newPageArray.add(it)
            } ?: run {
                if(peerId == controllerContainer.selfController.self.id)
                    newPageArray.add(controllerContainer.selfController.self)
            }
        }
        return newPageArray
    }

    /**
     * Returns the members of a, in order, whose id appears nowhere in b. It compares ids, not
     * object identity, and runs in O(a × b).
     */
    private fun getDiff(a: List<DyteMeetingParticipant>, b: List<DyteMeetingParticipant>): List<DyteMeetingParticipant>{
        return a.filter { participant ->
            b.firstOrNull { it.id == participant.id } == null
        }
    }

    /**
     * Stores the track on the participant before the started event, so listeners can read it.
     * updatePageCount runs afterwards.
     */
    override fun onPeerScreenShareStarted(participant: DyteMeetingParticipant, screenshareTrack: Any) {
        participant._screenShareTrack = screenshareTrack
        screenshareParticipants.add(participant)
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerScreenShareStarted(participant))
        updatePageCount()
    }

    /**
     * Destroys the view of the stored entry matched by id, then removes every entry with that id.
     */
    override fun onPeerScreenShareEnded(participant: DyteMeetingParticipant) {
        controllerContainer.platformUtilsProvider.videoUtils
            .destroyView(screenshareParticipants.firstOrNull{ it.id == participant.id }!!)
        screenshareParticipants.removeAll { it.id == participant.id }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerScreenShareEnded(participant))
        updatePageCount()
    }

    /**
     * Writes the joined and active names and the pin to standard output as a debug snapshot.
     */
    private fun printRoomParticipants(){
        val stringBuilder = StringBuilder().apply {
            append("DyteMobileClient")
            append('\n')
            append("Joined participants count : ${joinedParticipants.size}")
            append('\n')
            joinedParticipants.forEach {
                append(it.name)
                append("\t")
            }
            append('\n')
            append("Active participants count : ${activeParticipants.size}")
            append('\n')
            activeParticipants.forEach {
                append(it.name)
                append("\t")
            }
            append('\n')
            if(pinnedParticipant != null)
                append("pinned participant ${pinnedParticipant?.name}")
            append('\n')
        }
        println("DyteMobileClient | ParticipantController printRoomParticipants")
        println("<<<<<<<<<<<<${stringBuilder}>>>>>>>>>>>>>>")
    }

    /**
     * A missing recorder or hidden flag counts as false. A null id or userId makes requireNotNull
     * throw. A missing name becomes empty, and a missing clientSpecificId gets a fresh UUID from
     * the platform utils.
     */
    private fun getDyteParticipant(meetingPeerUser: WebSocketMeetingPeerUser): DyteMeetingParticipant {
        val flags = ParticipantFlags(recorder = meetingPeerUser.flags?.recorder ?: false,
            hiddenParticipant = meetingPeerUser.flags?.hiddenParticipant ?: false)
        return DyteParticipant(
                id = requireNotNull(meetingPeerUser.id),
                userId = requireNotNull(meetingPeerUser.userId),
                name = meetingPeerUser.name ?: "",
                picture = meetingPeerUser.picture,
                isHost = meetingPeerUser.isHost ?: false,
                clientSpecificId = meetingPeerUser.clientSpecificId ?: controllerContainer.platformUtilsProvider.platformUtils.getUuid(),
                flags = flags,
                dyteMobileClient = controllerContainer
            )
            .apply {
               // Audio is the inverse of audioMuted, so an absent value leaves the participant's
               // audio disabled.
               _audioEnabled = meetingPeerUser.audioMuted?.not() ?: false
            }
    }

    /**
     * Returns the current grid state object. It throws if init has not run.
     */
    override fun getGridInfo(): GridInfo = gridPagesInfo
}
