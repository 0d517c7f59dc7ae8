/*
 * Joins a meeting room over the socket and sets up the WebRTC transports that carry media. init
 * encodes nothing itself; it stores the JSON parser and starts fetching ICE servers on
 * serialScope, and joinRoom later switches into serialScope's context and reuses those servers if
 * the fetch has finished. joinRoom either emits the joined events at once when no setup screen is
 * needed, or runs a fixed chain of socket requests: room state, router RTP capabilities, join,
 * receive transport, then send transport. It then hands the results to the participant, plugin,
 * waitlist and meta controllers and starts publishing local media. The lateinit fields carry each
 * response between steps, and any exception in the chain becomes a single OnMeetingRoomJoinFailed
 * event.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Takes controllerContainer and serialScope from BaseController; every collaborator used here is
 * reached through controllerContainer.
 */
internal class RoomNodeController(
    controllerContainer: IControllerContainer
) : BaseController(controllerContainer = controllerContainer), IRoomNodeController {

    /**
     * Assigned only in init, so joinRoom must not run before init, or the first encode throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var jsonParser: Json
    /**
     * Fetched before the join request but applied to participants and plugins only after both
     * transports exist.
     */
    private lateinit var roomState: WebSocketRoomStateModel
    /**
     * May be unset when joinRoom starts, which is why joinRoom checks isInitialized before use.
     */
    private lateinit var iceServers: List<IceServerData>

    /**
     * Holds the join response; its waitlisted flag decides whether joining stops early, and
     * startedAt feeds the meeting start time.
     */
    private lateinit var joinRoom: WebSocketJoinRoomModel;
    /**
     * Internal so other classes in the module can read the capabilities this controller received.
     */
    internal lateinit var routerCapabilities: RouterCapabilitiesModel;
    internal lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel;
    /**
     * The producer model's id is later read by connectAudioProducerTransport, so this must be set
     * before audio is connected.
     */
    internal lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel;


    /**
     * Runs the ICE fetch as a separate coroutine, so init returns before the servers arrive.
     */
    override fun init() {
        jsonParser = BaseApiService.json;
        serialScope.launch {
            try {
                // If this fetch fails, only a trace is logged and iceServers stays unset; the join
                // then fetches them itself, and a second failure surfaces as OnMeetingRoomJoinFailed.
                iceServers = getICEServers()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError("error in getting ice servers " + e.message);
            }

        }

    }

    override suspend fun joinRoom() {
        // Runs the whole join in serialScope's context, the same scope init used for the ICE
        // fetch.
        withContext(serialScope.coroutineContext) {
            println("DyteMobileClient | joinRoom From RoomNode calling HP")
            // go directly to complete join if no setup screen is to be shown!
            if (!controllerContainer.selfController.self.shouldShowSetupScreen()) {
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoined(
                        controllerContainer.selfController.self
                    )
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMetaUpdate
                );
                return@withContext
            }

            controllerContainer.apply {/* no need to apply */
                // Every failure below, including ClassCastException from the `as` casts and
                // IllegalArgumentException from requireNotNull, lands in the catch; steps already
                // done are not rolled back.
                try {
                    // Both transport creations need the ICE servers, so a missing result from init
                    // is fetched here, and this call can throw.
                    if (!::iceServers.isInitialized) iceServers = getICEServers()
                    // sendMessage returns the raw response, and parseResponse extracts a payload
                    // that is cast to the model expected for each request type.
                    val req = controllerContainer.socketController.sendMessage(
                        OutboundMeetingEventType.GET_ROOM_STATE, null
                    );
                    roomState =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            req
                        ).payload as WebSocketRoomStateModel;
                    controllerContainer.loggerController.traceLog("room state received");

                    // get router's rtp capabilities and load them into media soup client device
                    val routerCapabilitiesResponse =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES, null
                        );
                    routerCapabilities =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            routerCapabilitiesResponse
                        ).payload as RouterCapabilitiesModel;

                    controllerContainer.loggerController.traceLog("received and processed router capabilities");


                    // Native media calls are made on the main dispatcher; `as?` yields null when
                    // sfuUtils does not implement IDyteMediaSoupUtils, so the call is skipped
                    // without error.
                    withContext(Dispatchers.Main) {
                        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(
                            jsonParser.encodeToString(
                                RouterCapabilitiesModel.serializer(), routerCapabilities
                            )
                        );
                    }


                    // send join room to socket
                    val joinRoomModel =
                        JoinRoomPayloadRequestModel().apply {
                            // Describes the client to the server; only the OS name and version
                            // come from the platform.
                            device = Device(
                                flag = true,
                                name = "mobile-core",
                                osName = controllerContainer.platformUtilsProvider.platformUtils.getOsName(),
                                osVersion = controllerContainer.platformUtilsProvider.platformUtils.getOsVersion(),
                            )
                            displayName = controllerContainer.selfController.self.name
                            // The server expects a muted flag, so the local audioEnabled value is
                            // inverted: audioEnabled true sends audioMuted false.
                            audioMuted = !controllerContainer.selfController.self.audioEnabled
                            // Sends back the same router capabilities that were just loaded into
                            // the media stack.
                            rtpCapabilities = routerCapabilities;
                        }



                    // Encoded as a JsonElement because sendMessage takes a JSON payload, as with
                    // the transport requests below.
                    val joinRoomInput = jsonParser.encodeToJsonElement(joinRoomModel);

                    val joinRoomResponse =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.JOIN_ROOM, joinRoomInput
                        );
                    joinRoom =
                        controllerContainer.socketMessageResponseParser.parseResponse(
                            joinRoomResponse
                        ).payload as WebSocketJoinRoomModel;
                    controllerContainer.loggerController.traceLog("join room done!");

                    // A null waitlisted counts as not waitlisted; when true, the join stops here
                    // without transports and without OnMeetingRoomJoined.
                    if (joinRoom.waitlisted == true) {
                        //user was put in waiting room
                        controllerContainer.loggerController.traceLog("aww snap, I'm in waiting room!")
                        controllerContainer.selfController.self._waitListStatus =
                            WaitListStatus.WAITING
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnSelfWaitListStatusUpdate(
                                WaitListStatus.WAITING
                            )
                        )
                        return@withContext
                    }

                    // update native media stack with the supported rtp capabilities

                    (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(
                        jsonParser.encodeToString(
                            RouterCapabilitiesModel.serializer(), routerCapabilities
                        )
                    );

                    controllerContainer.loggerController.traceLog("loaded router rtp capabilities into media soup device");

                    println("DyteMobileClient | Before Creating ${OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT} Consumer HP");
                    // The receive transport is requested first (consuming true, producing false),
                    // so incoming media can be set up before any local media is published.
                    val consumeWebRtcTransport =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                            jsonParser.encodeToJsonElement(
                                CreateWebRTCTransportPayloadRequestModel(
                                    forceTcp = false,
                                    producing = false,
                                    consuming = true
                                )
                            )
                        );


                    // create consumer transport after thread is switched back to main

                    withContext(Dispatchers.Main){
                        // Parsing and transport creation both happen on the main dispatcher, so
                        // the model is assigned before createWebRtcTransportRecv reads it.
                        webRtcCreateTransportModelConsumer =
                            controllerContainer.socketMessageResponseParser.parseResponse(
                                consumeWebRtcTransport
                            ).payload as WebRtcCreateTransportModel;

                        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportRecv(
                            webRtcCreateTransportModelConsumer, iceServers
                        );
                    }
                    controllerContainer.loggerController.traceLog("created receive transport");

                    println("DyteMobileClient | Before Creating ${OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT} Producer HP");
                    // Same request with the flags swapped, producing true and consuming false, for
                    // the send side.
                    val produceWebRtcTransport =
                        controllerContainer.socketController.sendMessage(
                            OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                            jsonParser.encodeToJsonElement(
                                CreateWebRTCTransportPayloadRequestModel(
                                    forceTcp = false, producing = true, consuming = false
                                )
                            )
                        );



                    // create producer transport after thread is switched back to main
                    withContext(Dispatchers.Main) {
                        // Must be set before the audio producer step below, which reads this
                        // model's id.
                        webRtcCreateTransportModelProducer =
                            controllerContainer.socketMessageResponseParser.parseResponse(
                                produceWebRtcTransport
                            ).payload as WebRtcCreateTransportModel

                        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportProd(
                            webRtcCreateTransportModelProducer, iceServers
                        );
                        controllerContainer.loggerController.traceLog("created produce transport");

                    }

                    // room state can be processed now transport are created and remote media stream will start flowing
                    controllerContainer.participantController.handleRoomState(roomState);
                    // Plugins receive the same room state, right after participants.
                    controllerContainer.pluginsController.handleRoomState(roomState);
                    controllerContainer.loggerController.traceLog("room state processed");

                    // Participant and waitlist controllers both get the join response before the
                    // start time is set and media is published.
                    controllerContainer.participantController.handleRoomJoined(joinRoom);
                    controllerContainer.waitlistController.handleRoomJoined(joinRoom);
                    // A null startedAt throws IllegalArgumentException here, which reports the
                    // whole join as failed.
                    controllerContainer.metaController.setMeetingStartedTimestamp(requireNotNull(joinRoom.startedAt));
                    controllerContainer.loggerController.traceLog("can produce audio ? " + controllerContainer.presetController.canPublishAudio() + " } video ? " + controllerContainer.presetController.canPublishVideo());
                    val audioEnableByDeveloper = controllerContainer.metaController.isAudioEnabled;

                    // Audio is published only when the preset allows it and the developer enabled
                    // it; if either is false, no audio transport is connected.
                    if (controllerContainer.presetController.canPublishAudio() && audioEnableByDeveloper) {
                        println("DyteMobileCLient | connectAudioProducerTransport is calling HP");
                        connectAudioProducerTransport();
                    }

                    val videoEnableByDeveloper = controllerContainer.metaController.isVideoEnabled;
                    // Same two-condition check for video, independent of the audio result.
                    if (controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper) {
                        println("DyteMobileCLient | connectCameraProducerTransport is calling HP");
                        connectCameraProducerTransport();
                    }

                    // Falls back to a pair of nulls when sfuUtils is not the expected type; only
                    // the second element, the video track, is used.
                    val selfTrack =
                        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.getSelfTrack()
                            ?: Pair(null, null);

                    controllerContainer.selfController.self._videoTrack = selfTrack.second;

                    // Runs before OnMeetingRoomJoined, so listeners see self already marked as in
                    // the room.
                    controllerContainer.selfController.onEnteredInRoom();
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoined(
                            controllerContainer.selfController.self
                        )
                    );

                    println("DyteMobileClient | After Meeting Room Joined  HP");

                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMetaUpdate
                    );

                    controllerContainer.loggerController.traceLog("joined!")
                    // Permission checks come after the joined event and are independent, so a user
                    // lacking both camera and microphone gets two events.
                    if (!controllerContainer.permissionController.isPermissionGranted(PermissionType.CAMERA)) {
                        controllerContainer.loggerController.traceLog("joined without camera permission")
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission
                        );
                    }
                    if (!controllerContainer.permissionController.isPermissionGranted(
                            PermissionType.MICROPHONE
                        )
                    ) {
                        controllerContainer.loggerController.traceLog("joined without microphone permission")
                        controllerContainer.eventController.triggerEvent(
                            DyteEventType.OnMeetingRoomJoinedWithoutMicPermission
                        );
                    }

                    println("DyteMobileClient | Before LoadPolls  HP");

                    // Polls and chat are loaded after the joined event, and a failure here still
                    // reaches the catch below.
                    controllerContainer.pollsController.loadPolls();
                    controllerContainer.chatController.loadChatMessages();

                    println("DyteMobileClient | After LoadPolls & loadChatMessages ENds  HP");

                    controllerContainer.platformUtilsProvider.mediaUtils.routeAudioFromSpeakerphone();

                    // Starts participant paging at page 0 once the join is complete.
                    controllerContainer.participantController.setPage(0);

                } catch (e: Exception) {
                    // The exception is passed to listeners inside OnMeetingRoomJoinFailed rather
                    // than rethrown.
                    e.printStackTrace();
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinFailed(e)
                    )
                }

            }


        }

    }

    /**
     * Reads the producer transport's id; a null id throws IllegalArgumentException, which
     * joinRoom's catch reports as a join failure.
     */
    private fun connectAudioProducerTransport() {
        (controllerContainer.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.connectAudioTransport(
            requireNotNull(webRtcCreateTransportModelProducer.id)
        )
    }

    /**
     * Unlike the audio step, the camera connection passes no transport id.
     */
    private fun connectCameraProducerTransport() {
        val sfuUtils = controllerContainer.platformUtilsProvider.sfuUtils

        (sfuUtils as? IDyteMediaSoupUtils)?.connectCameraTransport();
    }

    /**
     * Throws IllegalArgumentException when the API returns a null server list; the callers catch
     * it.
     */
    private suspend fun getICEServers(): List<IceServerData> {
        return requireNotNull(controllerContainer.apiClient.getICEServers().iceServers);
    }

}
