/*
 * Owns the ControllerContainer and fills it during start, in an order where each step reads only
 * what earlier steps set. The order is platform utils, meta, the HTTP client with its participant
 * and preset fetches, every controller, each controller's init, and then the room socket and the
 * socket service. OnMeetingRoomInitCompleted is triggered only once all of that succeeds. Join,
 * leave and release act on what start placed in the container, so they rely on start having run.
 */
package io.evbenor.core.controllers

import android.app.Activity
import io.evbenor.core.chat.ChatSocketHandler
import io.evbenor.core.feat.DyteChat
import io.evbenor.core.feat.DyteLiveStream
import io.evbenor.core.feat.DyteMeta
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.feat.DytePoll
import io.evbenor.core.feat.DyteRecording
import io.evbenor.core.feat.DyteWebinar
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.network.ApiClient
import io.evbenor.core.network.PresignedUrlApiService
import io.evbenor.core.platform.DyteAndroidPlatformUtilsProvider
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.socketservice.DefaultSocketService
import io.evbenor.core.socket.socketservice.SocketServiceConnectionState
import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Starts the client: creates the controllers and platform utils in the order they need each other,
 * fetches the participant and its preset, connects the room socket and the socket service.
 */
internal class Controller(private val activity: Activity) : IController {
    /**
     * Created with the Controller, so the client can reach its EventController and take listeners
     * before init.
     */
    val controllerContainer = ControllerContainer()

    override val self: DyteSelfParticipant
        get() = controllerContainer.selfController.self
    override val meetingParticipant: DyteRoomParticipants
        get() = controllerContainer.participantController.meetingRoomParticipants
    /**
     * These feature objects get the container now, before start fills it, and stay the same
     * objects for the client's life.
     */
    override val recording = DyteRecording(controllerContainer)
    override val chat = DyteChat(controllerContainer)
    override val polls = DytePoll(controllerContainer)
    override val meta = DyteMeta(controllerContainer)
    override val plugins = DytePlugins(controllerContainer)
    override val webinar = DyteWebinar(controllerContainer)
    override val liveStream = DyteLiveStream()

    override suspend fun init(dyteMeetingInfoV2: DyteMeetingInfoV2) =
        start { MetaController(controllerContainer, dyteMeetingInfoV2) }

    override suspend fun init(dyteMeetingInfo: DyteMeetingInfo) =
        start { MetaController(controllerContainer, dyteMeetingInfo) }

    /**
     * Reports OnMeetingRoomInitCompleted, or OnMeetingRoomInitFailed and throws.
     */
    private suspend fun start(createMeta: () -> IMetaController) {
        val c = controllerContainer
        try {
            c.platformUtilsProvider = DyteAndroidPlatformUtilsProvider(c, activity)
            c.platformUtilsProvider.platformUtils.listenForCrashes()
            c.metaController = createMeta()
            val meta = c.metaController
            // The HTTP client takes the base URL and token from the meta controller, so meta must
            // be created first.
            c.apiClient = ApiClient(meta.baseUrl, meta.authToken)
            // The participant info is fetched once and used twice: the meta controller takes it
            // here, and SelfController gets it below.
            val participantInfo = c.apiClient.getParticipantInfo()
            meta.setParticipantInfo(participantInfo)
            c.presetController = PresetController(c, c.apiClient.getPresetInfo())
            c.permissionController = PermissionController(c)
            c.socketController = SocketController(c)
            // Created after setParticipantInfo and reading peerId and roomName from meta; the chat
            // controller below needs it.
            c.socketService = DefaultSocketService(meta.baseUrl, meta.peerId, meta.roomName, meta.authToken)
            c.recordingController = RecordingController(c)
            c.waitlistController = WaitlistController(c)
            c.selfController = SelfController(participantInfo, c)
            c.participantController = ParticipantController(c)
            c.hostController = HostController(c)
            c.chatController = ChatController(c, ChatSocketHandler(c.socketService), PresignedUrlApiService(meta.baseUrl, meta.authToken))
            c.pollsController = PollController(c)
            c.pluginsController = PluginsController(c)
            c.webinarController = WebinarController(c)
            c.mediaSoupController = MediaSoupController(c)
            c.roomNodeController = RoomNodeController(c)
            // Every init runs only after all controllers exist, so one can reach any other through
            // the container. A controller that is not a BaseController throws ClassCastException
            // here, which fails the start.
            listOf(
                c.presetController, c.permissionController, c.recordingController, c.waitlistController,
                c.selfController, c.participantController, c.hostController, c.chatController, c.pollsController,
                c.pluginsController, c.webinarController, c.mediaSoupController, c.roomNodeController,
            ).forEach { (it as BaseController).init() }
            (c.platformUtilsProvider.sfuUtils as? IDyteMediaSoupUtils)?.init(c)
            // The room socket connects before the socket service, and init completes only after
            // both.
            val socketController = c.socketController as SocketController
            socketController.init()
            socketController.connect()
            connectSocketService()
            c.eventController.triggerEvent(DyteEventType.OnMeetingRoomInitCompleted)
        } catch (e: Exception) {
            // A timeout or a failed socket-service check lands here too. Listeners therefore
            // always hear OnMeetingRoomInitFailed before the exception reaches the client, which
            // then runs its failure callback.
            c.eventController.triggerEvent(DyteEventType.OnMeetingRoomInitFailed(e))
            throw e
        }
    }

    /**
     * Waits until the socket service is connected; a socket service that fails fails the start.
     */
    private suspend fun connectSocketService() {
        val outcome = CompletableDeferred<SocketServiceConnectionState>()
        val stateListener = object : SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(state: SocketServiceConnectionState) {
                // CONNECTING is ignored, and the first other state decides. A CompletableDeferred
                // keeps only its first value, so later changes do nothing.
                if (state != SocketServiceConnectionState.CONNECTING) outcome.complete(state)
            }
        }
        controllerContainer.socketService.addConnectionStateListener(stateListener)
        controllerContainer.socketService.connect()
        // After 10 seconds withTimeout throws TimeoutCancellationException, which start treats
        // like any failure.
        val state = withTimeout(SOCKET_SERVICE_TIMEOUT_MS) { outcome.await() }
        controllerContainer.socketService.removeConnectionStateListener(stateListener)
        // A state other than CONNECTED, such as a disconnect, fails with an IllegalStateException
        // naming it.
        check(state == SocketServiceConnectionState.CONNECTED) { "socket service $state" }
    }

    override suspend fun joinRoom() {
        controllerContainer.roomNodeController.joinRoom()
    }

    /**
     * The outcome comes from the join's own events; a join put in the waiting room reports once it
     * is admitted.
     */
    override suspend fun joinRoom(onRoomJoined: () -> Unit, onRoomJoinFailed: () -> Unit) {
        val listeners = controllerContainer.eventController.meetingRoomListeners
        // The one-shot listener is registered before the join starts, so an outcome triggered
        // during the join is not missed.
        listeners.add(object : DyteMeetingRoomEventsListener {
            override fun onMeetingRoomJoined() {
                // Removing itself keeps the callbacks to one call; the copy-on-write list allows
                // this during delivery.
                listeners.remove(this)
                onRoomJoined()
            }

            override fun onMeetingRoomJoinFailed(exception: Exception) {
                listeners.remove(this)
                onRoomJoinFailed()
            }
        })
        joinRoom()
    }

    override suspend fun leaveRoom() {
        val c = controllerContainer
        // Teardown runs in this order. An exception at any step skips the rest and the
        // OnMeetingRoomLeft event, and the client reports the leave as failed.
        c.platformUtilsProvider.videoUtils.destroyAll()
        c.platformUtilsProvider.sfuUtils.leaveCall()
        c.socketController.disconnect()
        c.socketService.disconnect()
        c.eventController.triggerEvent(DyteEventType.OnMeetingRoomLeft)
    }

    /**
     * Drops every listener and view; the client is not used after this.
     */
    override suspend fun release() {
        val events = controllerContainer.eventController
        listOf(
            events.meetingRoomListeners, events.selfListeners, events.participantListeners, events.cameraListeners,
            events.microphoneListeners, events.pluginListeners, events.liveStreamListeners, events.waitlistListeners,
            events.chatListeners, events.recordingListeners, events.pollListeners, events.dataUpdateListeners,
        ).forEach { it.clear() }
        controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
    }

    companion object {
        /**
         * The socket service gets 10,000 ms, that is 10 seconds, to leave CONNECTING.
         */
        private const val SOCKET_SERVICE_TIMEOUT_MS = 10_000L
    }
}
