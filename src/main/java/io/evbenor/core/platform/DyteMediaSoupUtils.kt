package io.evbenor.core.platform

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.mediadevice.Consumer
import io.evbenor.mediadevice.MediaDevice
import io.evbenor.mediadevice.RecvTransport
import io.evbenor.mediadevice.SendTransport
import io.evbenor.mediadevice.Transport
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Drives the media device for the meeting: its transports, the local producers and the remote
 * consumers. The device calls its listeners synchronously, so they block on the media soup
 * controller's suspend calls.
 */
internal class DyteMediaSoupUtils(
    private val utilsProvider: DyteAndroidPlatformUtilsProvider,
) : ControllerScopeProvider(), IDyteMediaSoupUtils {
    private lateinit var controllerContainer: IControllerContainer
    private val device = MediaDevice()
    private val lock = Any()
    private var sendTransport: SendTransport? = null
    private var recvTransport: RecvTransport? = null

    /** New consumers that arrived before the join knew the room's peers, with their onDone. */
    private val pendingConsumers = mutableListOf<Pair<WebSocketConsumerModel, () -> Unit>>()

    /** Set once the join has processed the room state; consumers wait until then. */
    private var peersKnown = false

    /** Open consumers by id, with the app data the server sent for each. */
    private val consumers = ConcurrentHashMap<String, Pair<Consumer, ConsumerAppData?>>()

    private val camera: DyteAndroidPeerConnectionUtils
        get() = utilsProvider.peerConnectionUtils

    override fun init(controllerContainer: IControllerContainer) {
        this.controllerContainer = controllerContainer
    }

    /** The device is loaded once; later calls (the join sends the capabilities twice) are no-ops. */
    override fun loadRouterRtpCapabilities(routerRtpCapabilitiesString: String) {
        synchronized(lock) {
            if (!device.loaded) device.load(routerRtpCapabilitiesString)
        }
    }

    override fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>) {
        val listener = object : RecvTransport.Listener {
            override fun onConnect(transport: Transport, dtlsParameters: String) = runBlocking {
                controllerContainer.mediaSoupController.onReceiveTransportConnected(transport.id, dtlsParameters)
            }
        }
        val transport = device.createRecvTransport(
            listener,
            requireNotNull(model.id),
            (model.iceParameters ?: JsonNull).toString(),
            (model.iceCandidates ?: JsonNull).toString(),
            (model.dtlsParameters ?: JsonNull).toString(),
            iceServersJson(iceServers),
        )
        synchronized(lock) { recvTransport = transport }
    }

    override fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>) {
        val listener = object : SendTransport.Listener {
            override fun onConnect(transport: Transport, dtlsParameters: String) = runBlocking {
                controllerContainer.mediaSoupController.onSendTransportConnected(transport.id, dtlsParameters)
            }

            override fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String): String =
                runBlocking {
                    controllerContainer.mediaSoupController.onProduce(transport.id, kind, rtpParameters, appData)
                }
        }
        val transport = device.createSendTransport(
            listener,
            requireNotNull(model.id),
            (model.iceParameters ?: JsonNull).toString(),
            (model.iceCandidates ?: JsonNull).toString(),
            (model.dtlsParameters ?: JsonNull).toString(),
            iceServersJson(iceServers),
        )
        synchronized(lock) { sendTransport = transport }
    }

    override fun connectCameraTransport() {
        produce(camera.videoTrack, controllerContainer.selfController.self.videoEnabled)
    }

    /**
     * Produces the microphone track on the send transport; the join passes a transport id, which
     * the device does not need.
     */
    override fun connectAudioTransport(id: String) {
        produce(camera.audioTrack, controllerContainer.selfController.self.audioEnabled)
    }

    /**
     * The track starts out enabled as self's audio or video is, since self may have changed it
     * before the join.
     */
    private fun produce(track: org.webrtc.MediaStreamTrack, enabled: Boolean) {
        val transport = checkNotNull(synchronized(lock) { sendTransport }) { "no send transport" }
        track.setEnabled(enabled)
        val appData = buildJsonObject {
            put("peerId", controllerContainer.selfController.self.id)
            put("screenShare", false)
        }
        transport.produce(track, appData.toString())
    }

    /**
     * Waits while the join does not know the room's peers yet. onDone runs once the consumer is
     * handled, whether or not that succeeded.
     */
    override fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit) {
        val transport = synchronized(lock) {
            if (!peersKnown) pendingConsumers.add(webSocketConsumerModel to onDone)
            recvTransport.takeIf { peersKnown }
        } ?: return
        consume(transport, webSocketConsumerModel, onDone)
    }

    /**
     * A screen share goes to the participant controller; a camera track becomes the participant's
     * video; an audio track is only kept.
     */
    private fun consume(transport: RecvTransport, model: WebSocketConsumerModel, onDone: () -> Unit) {
        try {
            val consumer = transport.consume(
                requireNotNull(model.id),
                requireNotNull(model.producerId),
                requireNotNull(model.kind),
                (model.rtpParameters ?: JsonNull).toString(),
            )
            consumers[consumer.id] = consumer to model.appData
            participantOf(model.appData)?.let { participant ->
                if (model.appData?.screenShare == true) {
                    controllerContainer.participantController.onPeerScreenShareStarted(participant, consumer.track)
                } else if (consumer.kind == org.webrtc.MediaStreamTrack.VIDEO_TRACK_KIND) {
                    participant._videoTrack = consumer.track
                    participant._videoEnabled = true
                    controllerContainer.eventController.triggerEvent(DyteEventType.OnPeerVideoUpdate(participant))
                }
            }
            resumeConsumer(consumer.id)
        } catch (e: Exception) {
            println("DyteMobileClient | DyteMediaSoupUtils consume failed: ${e.message}")
            e.printStackTrace()
        } finally {
            onDone()
        }
    }

    override fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel) {
        val (consumer, appData) = consumers.remove(webSocketConsumerModel.id ?: return) ?: return
        consumer.close()
        val participant = participantOf(appData) ?: return
        if (appData?.screenShare == true) {
            participant._screenShareTrack = null
            controllerContainer.participantController.onPeerScreenShareEnded(participant)
        } else if (consumer.kind == org.webrtc.MediaStreamTrack.VIDEO_TRACK_KIND) {
            participant._videoTrack = null
        }
    }

    /** Tells the server to start sending the consumer's media; returns once it answered. */
    override fun resumeConsumer(id: String) {
        runBlocking {
            controllerContainer.socketController.sendMessage(
                OutboundMeetingEventType.RESUME_CONSUMER,
                JsonObject(mapOf("id" to JsonPrimitive(id))),
            )
        }
    }

    /**
     * The microphone track and the camera track. The join asks for them after it processed the room
     * state, so the consumers that were waiting for the room's peers are consumed now, on this
     * object's scope.
     */
    override fun getSelfTrack(): Pair<Any, Any> {
        val (transport, waiting) = synchronized(lock) {
            peersKnown = true
            recvTransport to pendingConsumers.toList().also { pendingConsumers.clear() }
        }
        if (transport != null && waiting.isNotEmpty()) {
            serialScope.launch { waiting.forEach { (model, onDone) -> consume(transport, model, onDone) } }
        }
        return Pair(camera.audioTrack, camera.videoTrack)
    }

    /**
     * Reported by the camera track when its camera goes away: the camera is announced closed and
     * self video is turned off.
     */
    override fun onCameraStreamKilled() {
        controllerContainer.eventController.triggerEvent(DyteEventType.OnCameraClosed)
        serialScope.launch {
            try {
                controllerContainer.selfController.disableVideo()
            } catch (e: Exception) {
                println("DyteMobileClient | DyteMediaSoupUtils disableVideo failed: ${e.message}")
            }
        }
    }

    override fun muteSelfAudio() {
        camera.audioTrack.setEnabled(false)
    }

    override fun unmuteSelfAudio() {
        camera.audioTrack.setEnabled(true)
    }

    override fun muteSelfVideo() {
        camera.videoTrack.setEnabled(false)
    }

    override fun unmuteSelfVideo() {
        camera.videoTrack.setEnabled(true)
    }

    /**
     * Closes the transports, which closes their producers and consumers. Consumers still waiting
     * for the join are dropped, with their onDone run.
     */
    override fun leaveCall() {
        val send: SendTransport?
        val recv: RecvTransport?
        val waiting: List<Pair<WebSocketConsumerModel, () -> Unit>>
        synchronized(lock) {
            send = sendTransport
            recv = recvTransport
            sendTransport = null
            recvTransport = null
            peersKnown = false
            waiting = pendingConsumers.toList()
            pendingConsumers.clear()
        }
        send?.close()
        recv?.close()
        consumers.clear()
        waiting.forEach { (_, onDone) -> onDone() }
    }

    private fun participantOf(appData: ConsumerAppData?) =
        appData?.peerId?.let { peerId ->
            controllerContainer.participantController.meetingRoomParticipants.joined.firstOrNull { it.id == peerId }
        }

    private fun iceServersJson(iceServers: List<IceServerData>): String =
        BaseApiService.json.encodeToString(ListSerializer(IceServerData.serializer()), iceServers)
}
