/*
 * Gathers every controller of one client, plus the API client, socket service, response parser and
 * platform utilities, behind one interface so that any controller can reach the others through it.
 * The implementation builds only the parser, the event controller and the logger itself. Every
 * other property is lateinit and is assigned after construction. Reading one before it is assigned
 * makes Kotlin throw UninitializedPropertyAccessException, so the order of assignment matters.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.ApiClient
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.events.SocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SocketService

/**
 * Every controller of one client, so that each can reach the others.
 */
internal interface IControllerContainer {
    val apiClient: ApiClient
    val socketController: ISocketController
    val socketService: SocketService
    val socketMessageResponseParser: SocketMessageResponseParser
    val eventController: EventController
    val loggerController: LoggerController
    val presetController: PresetController
    val metaController: IMetaController
    val selfController: ISelfController
    val participantController: IParticipantController
    val hostController: IHostController
    val waitlistController: IWaitlistController
    val chatController: IChatController
    val pollsController: IPollController
    val pluginsController: IPluginsController
    val webinarController: IWebinarController
    val recordingController: RecordingController
    val mediaSoupController: IMediaSoupController
    val permissionController: IPermissionController
    val roomNodeController: IRoomNodeController
    val platformUtilsProvider: IDytePlatformUtilsProvider
}

/**
 * Filled by [Controller] in dependency order while the client starts.
 */
internal class ControllerContainer : IControllerContainer {
    /**
     * Like the other lateinit properties here, this is assigned from outside after construction;
     * the class itself never sets it.
     */
    override lateinit var apiClient: ApiClient
    override lateinit var socketController: ISocketController
    override lateinit var socketService: SocketService
    override val socketMessageResponseParser = SocketMessageResponseParser()
    /**
     * Property initializers run in declaration order, so EventController receives this container
     * while the logger below is still unassigned and every lateinit property is still empty.
     */
    override val eventController = EventController(this)
    override val loggerController = LoggerController()
    override lateinit var presetController: PresetController
    override lateinit var metaController: IMetaController
    override lateinit var selfController: ISelfController
    override lateinit var participantController: IParticipantController
    override lateinit var hostController: IHostController
    override lateinit var waitlistController: IWaitlistController
    override lateinit var chatController: IChatController
    override lateinit var pollsController: IPollController
    override lateinit var pluginsController: IPluginsController
    override lateinit var webinarController: IWebinarController
    override lateinit var recordingController: RecordingController
    override lateinit var mediaSoupController: IMediaSoupController
    override lateinit var permissionController: IPermissionController
    override lateinit var roomNodeController: IRoomNodeController
    /**
     * MetaController reads this provider in its property initializers, for the peer id and the
     * token claims, so it must be set before a MetaController is built.
     */
    override lateinit var platformUtilsProvider: IDytePlatformUtilsProvider
}
