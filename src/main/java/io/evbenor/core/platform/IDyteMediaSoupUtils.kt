/*
 * Declares the SFU operations the core drives. They cover initialising with a controller
 * container, loading the router RTP capabilities from a string, creating receive and produce
 * WebRTC transports from a model plus ICE servers, connecting camera and audio transports, and
 * handling consumers as they open, close and resume.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel

internal interface IDyteMediaSoupUtils : IDyteSFUUtils {
    fun init(controllerContainer: IControllerContainer)
    fun loadRouterRtpCapabilities(routerRtpCapabilitiesString: String)
    fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    fun connectCameraTransport()
    fun connectAudioTransport(id: String)
    /**
     * onDone lets the caller continue once the new consumer has been handled.
     */
    fun handleNewConsumer(webSocketConsumerModel: WebSocketConsumerModel, onDone: () -> Unit)
    fun handleCloseConsumer(webSocketConsumerModel: WebSocketConsumerClosedModel)
    fun resumeConsumer(id: String)
    /**
     * Both elements are typed Any, so callers must cast them.
     */
    fun getSelfTrack(): Pair<Any, Any>
    fun onCameraStreamKilled()
}
