/*
 * Turns media transport callbacks into meeting socket messages. Connect callbacks send the
 * transport id and parsed DTLS parameters as CONNECT_WEB_RTC_TRANSPORT. Produce callbacks store
 * ProduceData for each kind and send PRODUCE, keeping only the producer id returned for video.
 * Every write to the stored produce data, the video producer id and the consumer list runs on
 * serialScope's context, so these writes happen one at a time. Call order matters: onProduce must
 * have stored video data before produceVideoIfNeeded runs, and onNewConsumer must have recorded a
 * consumer before it is looked up.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ProduceData
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.ConsumerAppData
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerConnectModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class MediaSoupController(controllerContainer: IControllerContainer) : BaseController(controllerContainer), IMediaSoupController {

    /**
     * Reading either field before onProduce has stored data of that kind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var _produceDataAudio: ProduceData;
    lateinit var _produceDataVideo: ProduceData;
    /**
     * Non-null only after a video PRODUCE succeeded; null tells produceVideoIfNeeded to send
     * PRODUCE again.
     */
    private var _videoProduceId : String? = null

    override val videoProduceId: String?
        get() = _videoProduceId

    /**
     * list of current consumers, added to by [onNewConsumer]
     */
    private val consumers = mutableListOf<WebSocketConsumerModel>()

    /**
     * dtlsParameters must be valid JSON text; otherwise parsing throws before any message is sent.
     * The send transport callback below sends the same event.
     */
    override suspend fun onReceiveTransportConnected(transportId: String, dtlsParameters: String) {
        withContext(serialScope.coroutineContext) {

            println("DyteMobileClient | MediaSoupController onReceiveTransportConnected ")
            controllerContainer.loggerController.traceLog("onReceiveTransportConnected")
            val payload = JsonObject(hashMapOf<String, JsonElement>().apply {
                put("transportId", JsonPrimitive(transportId))
                put("dtlsParameters", BaseApiService.json.parseToJsonElement(dtlsParameters))
            })

            val res = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT, payload)
            println("DyteMobileClient | MediaSoupController onReceiveTransportConnected recv transport $res")
        }
    }

    override suspend fun onSendTransportConnected(transportId: String, dtlsParameters: String) {
        println("DyteMobileClient | MediaSoupController onSendTransportConnected calling HP")
        withContext(serialScope.coroutineContext) {
            println("DyteMobileClient | MediaSoupController onSendTransportConnected HP")
            controllerContainer.loggerController.traceLog("onSendTransportConnected")

            val payload = JsonObject(hashMapOf<String, JsonElement>().apply {
                put("transportId", JsonPrimitive(transportId))
                put("dtlsParameters", BaseApiService.json.parseToJsonElement(dtlsParameters))
            })
            println("DyteMobileClient | MediaSoupController before calling sendMessage HP")
            val res = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.CONNECT_WEB_RTC_TRANSPORT, payload)
            println("DyteMobileClient | MediaSoupController onReceiveTransportConnected send transport $res")
        }
    }

    /**
     * For video, the data is always stored but PRODUCE is sent only when self video is enabled;
     * otherwise the id already held is returned, or "" if none. Any kind other than "video" takes
     * the audio path, whose id is dropped, so for example kind "audio" returns "" even when
     * PRODUCE succeeds.
     */
    override suspend fun onProduce(transportId: String, kind: String, rtpParameters: String, appData: String?): String {
        return withContext(serialScope.coroutineContext) {
            if (kind == "video") {
                _produceDataVideo = ProduceData(transportId, kind, rtpParameters, appData)
                if (controllerContainer.selfController.self._videoEnabled) {
                    _videoProduceId = sendProduceMessage(_produceDataVideo)
                }
            } else {
                _produceDataAudio = ProduceData(transportId, kind, rtpParameters, appData)
                sendProduceMessage(_produceDataAudio)
                return@withContext ""
            }
            return@withContext _videoProduceId ?: ""
        }
    }

    /**
     * Sends PRODUCE only when no id is held, so repeated calls do not create a second video
     * producer. A failed send leaves the id null, so the next call sends again.
     */
    override suspend fun produceVideoIfNeeded() {
        withContext(serialScope.coroutineContext) {
            if (_videoProduceId == null) {
                controllerContainer.platformUtilsProvider.platformUtils.printThread()
                _videoProduceId = sendProduceMessage(_produceDataVideo)
            }
        }
    }

    /**
     * The id is cleared in a coroutine queued on serialScope, so it may still be set when this
     * method returns.
     */
    override fun destroyCurrentVideo() {
        serialScope.launch {
            _videoProduceId = null
        }
    }

    /**
     * Sends MUTE_VIDEO for the held producer id but does not clear it. When no id is held, nothing
     * is sent and false is returned.
     */
    override suspend fun sendDestroyVideoMessage(): Boolean {
        return withContext(serialScope.coroutineContext) {
            val videoProdId = videoProduceId
            if (videoProdId != null) {
                val payload = hashMapOf<String, JsonElement>().apply {
                    put("producerId", JsonPrimitive(videoProdId))
                }
                controllerContainer.socketController.sendMessage(OutboundMeetingEventType.MUTE_VIDEO, JsonObject(payload))
                return@withContext true
            } else {
                println("DyteMobileClient | SelfController disableVideo not producer id")
                return@withContext false
            }
        }
    }


    /**
     * Does not switch to serialScope itself; every caller in this class already runs it inside
     * withContext(serialScope). Success requires the response to parse into a
     * WebSocketProducerConnectModel with a non-null id.
     */
    suspend fun sendProduceMessage(produceData: ProduceData): String? {
        val payload = JsonObject(hashMapOf<String, JsonElement>().apply {
            put("transportId", JsonPrimitive(produceData.transportId))
            // The !! call on rtpParameters throws outside the try, so it reaches the caller. A null
            // appData is left out of the request.
            put("rtpParameters", BaseApiService.json.parseToJsonElement(produceData.rtpParameters!!))
            put("kind", JsonPrimitive(produceData.kind))
            produceData.appData?.let { put("appData", BaseApiService.json.parseToJsonElement(it)) }
        })
        // Any failure in sending, parsing, the cast or a null id returns null instead of throwing,
        // so no producer id is held and produceVideoIfNeeded sends PRODUCE again.
        try {
            val res = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.PRODUCE, payload)
            val response = controllerContainer.socketMessageResponseParser.parseResponse(res as String).payload
            val parsedResp = response as WebSocketProducerConnectModel
            return requireNotNull(parsedResp.id)
        } catch (e: Exception) {
            println("DyteMobileClient | Exception ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    /**
     * Entries are appended without a duplicate check, so lookups by id return the first matching
     * entry.
     */
    override fun onNewConsumer(webSocketConsumerModel: WebSocketConsumerModel) {
        serialScope.launch {
            consumers.add(webSocketConsumerModel)
        }
    }

    /**
     * Reads consumers without switching to serialScope. An unknown id throws NullPointerException,
     * and a match with null appData throws IllegalArgumentException.
     */
    override fun getAppDataFromConsumerId(consumerId: String): ConsumerAppData {
        return requireNotNull(consumers.firstOrNull { it.id == consumerId }!!.appData)
    }

    /**
     * Returns the kind of the first consumer with this id and throws IllegalArgumentException when
     * none matches.
     */
    override fun getConsumerType(consumerId: String): String {
        return consumers.firstOrNull { it.id == consumerId }?.kind ?: throw IllegalArgumentException("consumer with $consumerId not found")
    }

}
