package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.Socket
import io.evbenor.core.socket.SocketEvent
import io.evbenor.core.socket.SocketOptions
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketActiveSpeakerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConnectTransportModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketMeetingPeerUser
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerLeftModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerPinnedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketSelectedPeersModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerClosed
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWaitlistPeerRejected
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarPresentRequestAccepted
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarRequestToJoinPeerAdded
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketWebinarStagePeer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Owns one Socket and acts as the bridge between the wire and the controllers. Outbound calls run
 * on serialScope's context and inbound frames on socketSerialScope, so sending and receiving do
 * not share a dispatcher.
 */
internal class SocketController(val controllerContainer: IControllerContainer) : ControllerScopeProvider(),
   ISocketController {
    /**
     * Assigned only in init. Calling connect, disconnect or any send method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var socket: Socket
    /**
     * Set once by handleKicked and never cleared in this class. After that, every later
     * server-simple-message frame is dropped unparsed.
     */
    private var isKicked = false
    /**
     * Set true by the Reconnect handler and read by the next Connect handler, so the connect state
     * event can say whether it ended a reconnect.
     */
    private var isSocketInReconnectState = false
    /**
     * One dedicated thread, so two parsed frames never run handlers at the same moment. A handler
     * that suspends can still let the next one begin.
     */
    private val socketSerialScope = CoroutineScope(newSingleThreadContext("SocketSerialScope"))
    /**
     * Holds the caller suspended in connect. The Connect or Error handler resumes it and nulls it,
     * so it is resumed at most once.
     */
    private var continuation : Continuation<Unit>? = null


    /**
     * Must finish before connect. It performs the network fetch, sets the meeting title and builds
     * the socket with every listener attached, but it does not open the connection.
     */
    suspend fun init() = withContext(serialScope.coroutineContext) {

        // requireNotNull on roomNodeLink below throws IllegalArgumentException when the fetched
        // data has no link, which aborts init with the socket still unassigned.
        val meetingSessionData = controllerContainer.apiClient.getRoomNodeData()
        controllerContainer.metaController.meetingTitle = meetingSessionData.title
        val socketLinkUrl =
            getRoomSocketLinkQueryParams(
                requireNotNull(meetingSessionData.roomNodeLink),
                controllerContainer.metaController.peerId,
                controllerContainer.metaController.meetingId,
                controllerContainer.metaController.authToken
            )

        // The same five keys as in the URL, with constant version and EIO values. Here roomURL is
        // the raw meetingId, while the URL builder encodes it.
        val query = HashMap<String, String>()
        query["roomURL"] = controllerContainer.metaController.meetingId
        query["peerId"] = controllerContainer.metaController.peerId
        query["authToken"] = controllerContainer.metaController.authToken
        query["version"] = "0.5.0"
        query["EIO"] = "4"

        println("::: Before socket = Socket()")
        // The trailing lambda registers listeners and runs at construction. Nothing connects until
        // connect calls socket.connect().
        socket = Socket(socketLinkUrl, SocketOptions(query, SocketOptions.Transport.WEBSOCKET)) {
            on(SocketEvent.Connect) {
                controllerContainer.platformUtilsProvider.platformUtils.printThread("Socket Callback onConnect")

                // The flag is passed before it is cleared. A Connect after a Reconnect sends
                // ("connect", true), and any later Connect sends false.
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("connect",isSocketInReconnectState))
                if (isSocketInReconnectState) {
                    isSocketInReconnectState = false
                }
                // Wakes a caller blocked in connect. Nulling it afterwards means a later reconnect
                // Connect finds nothing to resume.
                continuation?.resume(Unit)
                continuation = null
            }

            on(SocketEvent.Connecting) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("connecting"))
            }

            on(SocketEvent.Disconnect) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("disconnect"))
            }

            on(SocketEvent.Error) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("error"))
                // An Error also releases a pending connect, so connect returns normally even when
                // the connection failed. Callers cannot tell success from failure by its return.
                continuation?.resume(Unit)
                continuation = null
            }

            // Only marks the state here. The Connect handler that follows reports and clears it.
            on(SocketEvent.Reconnect) {
                isSocketInReconnectState = true
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("reconnect"))
            }

            on(SocketEvent.ReconnectAttempt) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("reconnect_attempt"))
            }

            on(SocketEvent.Ping) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("ping"))
            }

            on(SocketEvent.Pong) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("pong"))
            }

            on(SocketEvent.Message) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingStateChanged("message"))
            }

            // The single data channel from the server. The onDone callback is threaded through to
            // the new-consumer handler.
            on("event://server-simple-message") { response, onDone ->
                if (isKicked) {
                    return@on
                }
                controllerContainer.platformUtilsProvider.platformUtils.printThread("Socket Callback onSimpleServer")

                // Parsing and dispatch leave the socket's callback thread for the serial scope, so
                // this callback returns at once and frames are handled one after another on one
                // thread.
                socketSerialScope.launch {
                    try {
                        println("DyteMobileClient | SocketController server-simple-message response: $response")
                        // The parser yields an event type plus a payload model, which may be null.
                        // handleEvent casts that payload to the model its case expects.
                        val parsedResponse =
                            controllerContainer.socketMessageResponseParser.parseResponse(response)
                        controllerContainer.loggerController.traceLog(parsedResponse.eventType.name)
                        println("DyteMobileClient| Parsed Response ${parsedResponse.payload}")
                        println("Current Thread is ${controllerContainer.platformUtilsProvider.platformUtils.printThread("TEst ")}")
                        handleEvent(parsedResponse.eventType, parsedResponse.payload, onDone)
                    } catch (ex: Exception) {
                        println("DyteMobileClient| server-simple-message Exception Raised  ${ex.message}")
                        ex.printStackTrace()
                    }
                }
            }
        }
        println("::: Init completed")

    }

    /**
     * Skips the wait when the socket already reports connected. Otherwise it stores the
     * continuation before calling socket.connect(), so even a fast Connect callback finds it set.
     */
    suspend fun connect() = withContext(serialScope.coroutineContext){
        if(!socket.isConnected()) {
            suspendCoroutine { cont ->
                continuation = cont
                socket.connect()
                println("::: Waiting for connect")
            }
        }
    }


    /**
     * Wraps the payload into a {type, payload} envelope, emits it on the SEND_MESSAGE event and
     * suspends until the acknowledgement arrives. It returns the acknowledgement as a string.
     */
    override suspend fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType, payload: JsonElement?
    ): String =
        withContext(serialScope.coroutineContext) {
            controllerContainer.platformUtilsProvider.platformUtils.printThread("Current Thread HP")

            println("DyteMobileClient | SocketController sendMessage Start Event Type " + outboundMeetingEventType.type + " HP")

            // For example, a type whose type string is "t" and a null payload serialise to
            // {"type":"t"}, because createEventData omits absent keys.
            val eventData = createEventData(outboundMeetingEventType, payload).toString()

            println("DyteMobileClient | SocketController sendMessage Start EMIT&ACK  HP")
            val response = socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName, eventData)
            println("DyteMobileClient | SocketController sendMessage End EMIT&ACK " + outboundMeetingEventType.type + "  HP")

            println("DyteMobileClient | SocketController sendMessage EMIT&ACK  End " + outboundMeetingEventType.type + " Response is " + response)

            // A null acknowledgement throws IllegalArgumentException to the caller instead of
            // returning an empty result.
            requireNotNull(response)
        }.also {
            println("DyteMobileClient | SocketController Result $it HP")
        }

    /**
     * Fire-and-forget: it returns as soon as the coroutine is launched. No acknowledgement or
     * error comes back to the caller.
     */
    override suspend fun sendMessageAsync(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ) {
        serialScope.launch {
            println("DyteMobileClient | SocketController sendMessageAsync " + outboundMeetingEventType.type)

            val eventData = createEventData(outboundMeetingEventType, payload).toString()

            socket.emitAckAsync(
                OutboundMeetingEvents.SEND_MESSAGE.eventName,
                eventData
            )

        }
    }

    /**
     * Sends the given object as-is with no type/payload envelope, so the caller must already have
     * built the full message. A null acknowledgement throws as in sendMessage.
     */
    override suspend fun sendMessageSyncGeneric(payload: JsonObject): String {
        return withContext(serialScope.coroutineContext) {
            return@withContext requireNotNull(
                socket.emitAck(
                    OutboundMeetingEvents.SEND_MESSAGE.eventName,
                    payload.toString()
                )
            )
        }
    }

    /**
     * Not wrapped in a scope, so it runs on the caller's thread.
     */
    override fun disconnect() {
        socket.disconnect()
    }

    /**
     * Maps each inbound type to one handler. Each cast uses as, so a null payload or one of the
     * wrong class throws, and the catch in the frame handler swallows that error.
     */
    private suspend fun handleEvent(
        inboundMeetingEventType: InboundMeetingEventType, payloadModel: BasePayloadModel?, onDone: () -> Unit
    ) {
        println("DyteMobileClient | SocketController handleEvent " + inboundMeetingEventType.type)
        when (inboundMeetingEventType) {
            InboundMeetingEventType.WEB_SOCKET_PEER_JOINED -> handlePeerJoined(
                payloadModel as WebSocketMeetingPeerUser
            )

            InboundMeetingEventType.WEB_SOCKET_PEER_LEFT -> handlePeerLeft(
                payloadModel as WebSocketPeerLeftModel
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ADDED -> handleWaitlistPeerAdded(
                payloadModel as WebSocketWaitlistPeerAdded
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_ACCEPTED -> handleWaitlistPeerAccepted(
                payloadModel as WebSocketWaitlistPeerAccepted
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_REJECTED -> handleWaitlistPeerRejected(
                payloadModel as WebSocketWaitlistPeerRejected
            )

            InboundMeetingEventType.WEB_SOCKET_WAITLIST_PEER_CLOSED -> handleWaitlistPeerClosed(
                payloadModel as WebSocketWaitlistPeerClosed
            )

            InboundMeetingEventType.WEB_SOCKET_SELECTED_PEERS -> handleSelectedPeers(
                payloadModel as WebSocketSelectedPeersModel
            )
            // The only case that receives onDone. In no other case does this method call onDone.
            InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> handleNewConsumer(
                payloadModel as WebSocketConsumerModel,onDone
            )

            InboundMeetingEventType.WEB_SOCKET_RESUME_CONSUMER -> handleResumeConsumer(
                payloadModel as WebSocketConsumerResumedModel
            )

            // Close and pause share a payload model. Close also passes it to sfuUtils when that
            // object implements the cast interface, while pause only updates the participant.
            InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
            InboundMeetingEventType.WEB_SOCKET_PAUSE_CONSUMER -> handlePauseConsumer(payloadModel as WebSocketConsumerClosedModel)
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CONNECT -> handleProducerConnect(payloadModel as WebSocketProducerConnectModel)
            InboundMeetingEventType.WEB_SOCKET_CONNECT_TRANSPORT -> handleConnectTransport(payloadModel as WebSocketConnectTransportModel)
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED -> handlePeerMuted(payloadModel as WebSocketPeerMuteModel)
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED -> handlePeerUnMuted(payloadModel as WebSocketPeerMuteModel)
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED -> handleProducerClosed(payloadModel as WebSocketProducerClosedModel)
            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGE -> handleChatMessage(payloadModel as WebSocketChatMessage)

            InboundMeetingEventType.WEB_SOCKET_ON_CHAT_MESSAGES -> handleChatMessages(
                payloadModel as WebSocketChatMessagesModel
            )

            InboundMeetingEventType.WEB_SOCKET_ON_POLLS -> handlePolls(payloadModel as WebSocketPollsModel)
            InboundMeetingEventType.WEB_SOCKET_ON_POLL -> handlePoll(payloadModel as WebSocketPollModel)
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO -> handleMuteAllVideo()
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO -> handleMuteAllAudio()
            InboundMeetingEventType.WEB_SOCKET_ACTIVE_SPEAKER -> handleActiveSpeaker(payloadModel as WebSocketActiveSpeakerModel)

            InboundMeetingEventType.WEB_SOCKET_NO_ACTIVE_SPEAKER -> handleNoActiveSpeaker()

            InboundMeetingEventType.WEB_SOCKET_PEER_PINNED -> handlePeerPinned(payloadModel as WebSocketPeerPinnedModel)
            InboundMeetingEventType.WEB_SOCKET_RECORDING_STARTED -> handleRecordingStarted()
            InboundMeetingEventType.WEB_SOCKET_RECORDING_STOPPED -> handleRecordingStopped()
            InboundMeetingEventType.WEB_SOCKET_KICKED -> handleKicked()
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO -> handleDisableAudio()
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO -> handleDisableVideo()

            InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED -> handlePluginEnabled(payloadModel as WebSocketPluginEnabled)
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED -> handlePluginDisabled(payloadModel as WebSocketPluginDisabled)
            // Both plugin types share one handler. The raw type string is passed along so the
            // plugins controller can tell them apart.
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT,
            InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA -> handlePluginEvent(inboundMeetingEventType.type,payloadModel as WebSocketPluginEvent)

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED -> handlePresentOnStageRequestReceived(
                payloadModel as WebSocketWebinarPresentRequestAccepted
            )

            InboundMeetingEventType.WEB_SOCKET_PEER_ADDED_TO_STAGE -> handlePeerAddedToStage(
                payloadModel as WebSocketWebinarStagePeer
            )

            InboundMeetingEventType.WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE -> handlePeerRejectedToStage(
                payloadModel as WebSocketWebinarStagePeer
            )

            InboundMeetingEventType.WEB_SOCKET_STOPPED_PRESENTING -> handleStoppedPresenting()

            InboundMeetingEventType.WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED -> requestToJoinPeerAdded(
                payloadModel as WebSocketWebinarRequestToJoinPeerAdded
            )

            else -> {}
        }
    }

    /**
     * Copies id, name and requestToJoinType into a RequestToPresentParticipant for the webinar
     * controller.
     */
    private fun requestToJoinPeerAdded(webSocketRequestPeerAddedToStage: WebSocketWebinarRequestToJoinPeerAdded) {
        controllerContainer.webinarController.onRequestToPresentPeerAdded(
            RequestToPresentParticipant(
                id = webSocketRequestPeerAddedToStage.id, name = webSocketRequestPeerAddedToStage.name,
                requestToJoinType = webSocketRequestPeerAddedToStage.requestToJoinType
            )
        )
    }

    private fun handleStoppedPresenting() {
        controllerContainer.webinarController.onStoppedPresenting()
    }

    private fun handlePeerAddedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.webinarController.onPeerAddedToStage(webSocketWebinarStagePeer.id)
    }

    private fun handlePeerRejectedToStage(webSocketWebinarStagePeer: WebSocketWebinarStagePeer) {
        controllerContainer.webinarController.onPeerRejectedToStage(webSocketWebinarStagePeer.id)
    }


    private fun handlePresentOnStageRequestReceived(payload: WebSocketWebinarPresentRequestAccepted) {
        controllerContainer.webinarController.onRequestedToPresent(payload.requestToJoinType)
    }


    private suspend fun handleDisableVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private suspend fun handleDisableAudio() {
        controllerContainer.selfController.disableAudio()
    }

    /**
     * Sets the flag before notifying the self controller, so frames that the serial scope handles
     * after this one are already dropped.
     */
    private fun handleKicked() {
        isKicked = true
        controllerContainer.selfController.onRemovedFromMeeting()
    }

    private fun handleRecordingStopped() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStopped)
    }

    private fun handleRecordingStarted() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnMeetingRecordingStarted)
    }

    /**
     * A null peerId in the payload means an unpin. Any non-null id is treated as a pin of that
     * peer.
     */
    private fun handlePeerPinned(websocketPeerPinnedModel: WebSocketPeerPinnedModel) {
        if (websocketPeerPinnedModel.peerId != null) {
            controllerContainer.participantController.onPeerPinned(websocketPeerPinnedModel)
        } else {
            controllerContainer.participantController.onPeerUnpinned()
        }
    }

    private fun handleNoActiveSpeaker() {
        controllerContainer.participantController.onNoActiveSpeaker()
    }

    private fun handleActiveSpeaker(webSocketActiveSpeakerModel: WebSocketActiveSpeakerModel) {
        controllerContainer.participantController.onActiveSpeaker(webSocketActiveSpeakerModel.peerId)
    }

    /**
     * Each key is written only when its value is non-null. Both null gives {}, and a payload with
     * no type gives {"payload": ...}.
     */
    private fun createEventData(type: OutboundMeetingEventType?, payload: JsonElement?): JsonObject {
        val mapper = HashMap<String, JsonElement>()
        type?.type?.let { mapper["type"] = JsonPrimitive(it) }
        payload?.let { mapper["payload"] = it }
        return JsonObject(mapper)
    }

    /**
     * Only the meetingName argument is URL-encoded. peerId and authToken are appended verbatim.
     */
    private fun getRoomSocketLinkQueryParams(
        roomNodeLink: String, peerId: String, meetingName: String, authToken: String
    ): String {
        val queryParams = HashMap<String, String>()

        queryParams["roomURL"] = controllerContainer.platformUtilsProvider.platformUtils.getUrlEncodedString(meetingName)
        queryParams["peerId"] = peerId
        queryParams["authToken"] = authToken
        queryParams["version"] = "0.5.0"
        queryParams["EIO"] = "4"

        // For a link L this yields "L?k1=v1&k2=v2&k3=v3&k4=v4&k5=v5", with keys in HashMap
        // iteration order, not insertion order.
        val urlBuilder = StringBuilder(roomNodeLink)
        // Always true here, since five entries were just added.
        if (queryParams.isNotEmpty()) {
            urlBuilder.append("?")

            val queryKeys = queryParams.keys
            queryKeys.forEachIndexed { i, key ->
                urlBuilder.append(key) // parameter key
                    .append("=") // "=" sign
                    .append(queryParams[key]) // parameter value

                // With 5 keys this holds for i = 0..3, so "&" separates the pairs and none trails
                // the last one at i = 4.
                if (i < queryParams.keys.size - 1) {
                    urlBuilder.append("&") // &
                }
            }
        }

        return urlBuilder.toString()
    }

    private fun handleWaitlistPeerClosed(webSocketWaitlistPeerClosed: WebSocketWaitlistPeerClosed) {
        controllerContainer.waitlistController.onWaitlistPeerClosed(webSocketWaitlistPeerClosed)
    }

    private fun handleWaitlistPeerRejected(webSocketWaitlistPeerRejected: WebSocketWaitlistPeerRejected) {
        controllerContainer.waitlistController.onWaitlistPeerRejected(
            webSocketWaitlistPeerRejected
        )
    }

    private fun handleWaitlistPeerAccepted(webSocketWaitlistPeerAccepted: WebSocketWaitlistPeerAccepted) {
        controllerContainer.waitlistController.onWaitlistPeerAccepted(
            webSocketWaitlistPeerAccepted
        )
    }

    private fun handleWaitlistPeerAdded(webSocketWaitlistPeerAdded: WebSocketWaitlistPeerAdded) {
        controllerContainer.waitlistController.onWaitlistPeerAdded(webSocketWaitlistPeerAdded)
    }


    private fun handlePoll(webSocketPollModel: WebSocketPollModel) {
        handleSocketPoll(webSocketPollModel.poll)
    }

    private suspend fun handleMuteAllVideo() {
        controllerContainer.selfController.disableVideo()
    }

    private suspend fun handleMuteAllAudio() {
        controllerContainer.selfController.disableAudio()
    }

    private fun handleSocketPoll(webSocketPoll: WebSocketPoll) {
        controllerContainer.pollsController.onNewPoll(webSocketPoll)
    }

    private fun handleChatMessages(webSocketChatMessagesModel: WebSocketChatMessagesModel) {
        controllerContainer.chatController.handleChatMessages(webSocketChatMessagesModel)
    }

    private fun handleChatMessage(webSocketChatMessage: WebSocketChatMessage) {
        controllerContainer.chatController.handleNewChatMessage(webSocketChatMessage)
    }

    /**
     * A null polls map does nothing. Otherwise each poll is forwarded in the map's value order.
     */
    private fun handlePolls(webSocketPollsModel: WebSocketPollsModel) {
        webSocketPollsModel.polls?.values?.forEach {
            handleSocketPoll(it)
        }
    }

    private fun handlePeerLeft(webSocketPeerLeftModel: WebSocketPeerLeftModel) {
        controllerContainer.participantController.onPeerLeft(webSocketPeerLeftModel)
    }

    /**
     * The as? cast yields null when sfuUtils is not of that interface, so that forwarding is
     * skipped silently.
     */
    private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)
        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.handleCloseConsumer(payloadModel)
    }

    private fun handlePauseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        controllerContainer.participantController.onPeerVideoMuted(payloadModel)
    }


    private fun handleResumeConsumer(payloadModel: WebSocketConsumerResumedModel) {
        controllerContainer.participantController.onPeerVideoUnmuted(payloadModel)
    }


    /**
     * Notifies the participant controller first and then the waitlist controller.
     */
    private fun handlePeerJoined(meetingPeerUser: WebSocketMeetingPeerUser) {
        controllerContainer.participantController.onPeerJoined(meetingPeerUser)
        controllerContainer.waitlistController.onPeerJoined(meetingPeerUser)
    }

    private fun handleSelectedPeers(webSocketSelectedPeersModel: WebSocketSelectedPeersModel) {
        controllerContainer.participantController.onSelectedPeers(webSocketSelectedPeersModel)
    }

    private fun handleConnectTransport(payloadModel: WebSocketConnectTransportModel) {
    }

    /**
     * The media controller is told first. onDone goes only to the sfuUtils handler, so when the
     * cast fails, onDone is never invoked here.
     */
    private fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: ()-> Unit) {
        controllerContainer.mediaSoupController.onNewConsumer(webSocketConsumerModel)
        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.handleNewConsumer(webSocketConsumerModel, onDone)
    }

    /**
     * A mute aimed at this client's own peerId updates local audio state. Any other id updates
     * that remote participant.
     */
    private fun handlePeerMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioDisabled()
        } else {
            controllerContainer.participantController.onPeerAudioMuted(payloadModel)
        }
    }

    /**
     * Mirrors handlePeerMuted: the own id re-enables local audio, and other ids unmute the remote
     * participant.
     */
    private fun handlePeerUnMuted(payloadModel: WebSocketPeerMuteModel) {
        if (payloadModel.peerId == controllerContainer.metaController.peerId) {
            controllerContainer.selfController.onAudioEnabled()
        } else {
            controllerContainer.participantController.onPeerAudioUnmuted(payloadModel)
        }
    }

    private fun handleProducerConnect(payloadModel: WebSocketProducerConnectModel) {
        println("DyteMobileClient| handleProducerConnect $payloadModel")
        // A missing producer id throws here. The frame handler's catch drops the event before
        // onVideoEnabled runs.
        val id = requireNotNull(payloadModel.id)
        controllerContainer.selfController.onVideoEnabled(id)
    }

    /**
     * The payload is not read. Any producer-closed frame turns local video state off.
     */
    private fun handleProducerClosed(payloadModel: WebSocketProducerClosedModel) {
        controllerContainer.selfController.onVideoDisabled()
    }


    /**
     * Suspends, so the serial scope's next frame waits until the plugins controller finishes
     * enabling, unless that call itself suspends.
     */
    private suspend fun handlePluginEnabled(payloadModel: WebSocketPluginEnabled){
        controllerContainer.pluginsController.onEnablePlugin(payloadModel)
    }
    private fun handlePluginDisabled(payloadModel: WebSocketPluginDisabled){
        controllerContainer.pluginsController.onDisablePlugin(payloadModel)
    }
    /**
     * eventType is the inbound type string, which tells the plugins controller whether a plugin
     * event or plugin data frame arrived.
     */
    private fun handlePluginEvent(eventType:String,payloadModel: WebSocketPluginEvent){
        controllerContainer.pluginsController.onPluginSocketEvent(eventType,payloadModel)
    }
}
