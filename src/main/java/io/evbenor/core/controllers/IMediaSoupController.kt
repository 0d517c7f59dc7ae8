/*
 * Declares the media-transport operations: producing local video, answering produce and
 * transport-connect requests with serialized parameters, tearing video down, and tracking
 * consumers by id.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel

/**
 * Interface to define internal methods of the mediasoup controller
 */
internal interface IMediaSoupController {
  val videoProduceId: String?

  suspend fun produceVideoIfNeeded()

  /**
   * Suspends and returns a String built from the transport id, kind and serialized RTP parameters.
   */
  suspend fun onProduce(transportId: String, kind: String, rtpParameters: String, appData: String?): String

  suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String)

  suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String)

  /**
   * Suspends and returns a Boolean, unlike destroyCurrentVideo, which is synchronous and returns
   * nothing.
   */
  suspend fun sendDestroyVideoMessage(): Boolean

  fun destroyCurrentVideo()

  fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel)

  /**
   * Returns null when the consumer id yields no app data.
   */
  fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData?

  fun getConsumerType(consumerId: String): String
}
