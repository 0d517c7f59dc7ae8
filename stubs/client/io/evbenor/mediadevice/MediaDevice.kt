// Stand-in for the native media device (a mediasoup-style client device), whose native library
// cannot load here. It keeps the router's RTP capabilities, creates send and receive transports
// from the server's transport parameters and, like the native device, calls the transport
// listeners synchronously: connect once before the first produce or consume, then produce to
// learn the server's producer id. No media flows: consumers hand out fresh WebRTC stand-in tracks.
package io.evbenor.mediadevice

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The client side of the media server: load the router capabilities once, then create transports.
 */
class MediaDevice {
    private var routerRtpCapabilities: JsonObject? = null

    /** The local DTLS parameters every transport of this device reports on connect (JSON text). */
    internal val dtlsParameters: String = buildJsonObject {
        put("role", "client")
        putJsonArray("fingerprints") {
            add(buildJsonObject {
                put("algorithm", "sha-256")
                put("value", localFingerprint())
            })
        }
    }.toString()

    val loaded: Boolean
        get() = routerRtpCapabilities != null

    /** Takes the router's RTP capabilities as JSON text; a device is loaded only once. */
    fun load(routerRtpCapabilities: String) {
        check(!loaded) { "device already loaded" }
        this.routerRtpCapabilities = Json.parseToJsonElement(routerRtpCapabilities).jsonObject
    }

    /**
     * The parameters are the server's transport parameters and the ICE servers, as JSON text.
     */
    fun createSendTransport(
        listener: SendTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        iceServers: String,
    ): SendTransport {
        check(loaded) { "device not loaded" }
        return SendTransport(this, listener, id, iceParameters, iceCandidates, dtlsParameters, iceServers)
    }

    fun createRecvTransport(
        listener: RecvTransport.Listener,
        id: String,
        iceParameters: String,
        iceCandidates: String,
        dtlsParameters: String,
        iceServers: String,
    ): RecvTransport {
        check(loaded) { "device not loaded" }
        return RecvTransport(this, listener, id, iceParameters, iceCandidates, dtlsParameters, iceServers)
    }

    /** The router's codecs of one kind ("audio" or "video"). */
    internal fun codecsOf(kind: String): JsonArray = JsonArray(
        (routerRtpCapabilities?.get("codecs") as? JsonArray).orEmpty().filter {
            ((it as? JsonObject)?.get("kind") as? JsonPrimitive)?.content == kind
        }
    )

    /** A SHA-256 fingerprint in the colon-separated hex form DTLS uses, of random key material. */
    private fun localFingerprint(): String {
        val keyMaterial = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return MessageDigest.getInstance("SHA-256").digest(keyMaterial)
            .joinToString(":") { "%02X".format(it) }
    }
}

/**
 * What send and receive transports share: the server's parameters, the one-time connect and close.
 */
abstract class Transport internal constructor(
    internal val device: MediaDevice,
    private val listener: Listener,
    val id: String,
    val iceParameters: String,
    val iceCandidates: String,
    val remoteDtlsParameters: String,
    val iceServers: String,
) {
    interface Listener {
        /** Called once, before the first produce or consume; dtlsParameters is JSON text. */
        fun onConnect(transport: Transport, dtlsParameters: String)
    }

    var connected = false
        private set

    var closed = false
        private set

    protected fun connectIfNeeded() {
        check(!closed) { "transport $id closed" }
        if (!connected) {
            listener.onConnect(this, device.dtlsParameters)
            connected = true
        }
    }

    @Synchronized
    open fun close() {
        closed = true
    }
}

class SendTransport internal constructor(
    device: MediaDevice,
    private val listener: Listener,
    id: String,
    iceParameters: String,
    iceCandidates: String,
    dtlsParameters: String,
    iceServers: String,
) : Transport(device, listener, id, iceParameters, iceCandidates, dtlsParameters, iceServers) {
    interface Listener : Transport.Listener {
        /** Returns the producer id the server gave; rtpParameters and appData are JSON text. */
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String): String
    }

    private val openProducers = mutableListOf<Producer>()

    val producers: List<Producer>
        @Synchronized get() = openProducers.toList()

    /** Sends a local track; appData is JSON text passed through to the listener. */
    @Synchronized
    fun produce(track: org.webrtc.MediaStreamTrack, appData: String): Producer {
        connectIfNeeded()
        val kind = track.kind()
        val rtpParameters = buildJsonObject {
            put("mid", openProducers.size.toString())
            put("codecs", device.codecsOf(kind))
            put("encodings", buildJsonArray {
                add(buildJsonObject { put("ssrc", SecureRandom().nextInt(Int.MAX_VALUE).toLong()) })
            })
            put("rtcp", buildJsonObject { put("cname", track.id()) })
        }.toString()
        val producerId = listener.onProduce(this, kind, rtpParameters, appData)
        return Producer(producerId, kind, track, rtpParameters).also { openProducers.add(it) }
    }

    /** Closing the transport closes its producers. */
    @Synchronized
    override fun close() {
        openProducers.forEach { it.close() }
        openProducers.clear()
        super.close()
    }
}

class RecvTransport internal constructor(
    device: MediaDevice,
    listener: Transport.Listener,
    id: String,
    iceParameters: String,
    iceCandidates: String,
    dtlsParameters: String,
    iceServers: String,
) : Transport(device, listener, id, iceParameters, iceCandidates, dtlsParameters, iceServers) {
    /** A receive transport's listener only connects. */
    interface Listener : Transport.Listener

    private val openConsumers = mutableListOf<Consumer>()

    val consumers: List<Consumer>
        @Synchronized get() = openConsumers.toList()

    /**
     * Receives the server's consumer; kind is "audio" or "video" and rtpParameters is JSON text.
     * The consumer's track is a new remote track named by the consumer id.
     */
    @Synchronized
    fun consume(id: String, producerId: String, kind: String, rtpParameters: String): Consumer {
        val track = when (kind) {
            org.webrtc.MediaStreamTrack.VIDEO_TRACK_KIND -> org.webrtc.VideoTrack(id)
            org.webrtc.MediaStreamTrack.AUDIO_TRACK_KIND -> org.webrtc.AudioTrack(id)
            else -> throw IllegalArgumentException("unknown kind $kind")
        }
        connectIfNeeded()
        return Consumer(this, id, producerId, kind, track, rtpParameters).also { openConsumers.add(it) }
    }

    @Synchronized
    internal fun remove(consumer: Consumer) {
        openConsumers.remove(consumer)
    }

    /** Closing the transport closes its consumers. */
    @Synchronized
    override fun close() {
        openConsumers.toList().forEach { it.close() }
        super.close()
    }
}

/** A local track being sent under the server's producer id. */
class Producer internal constructor(
    val id: String,
    val kind: String,
    val track: org.webrtc.MediaStreamTrack,
    val rtpParameters: String,
) {
    @Volatile
    var closed = false
        private set

    /** Stops sending; the local track stays with its owner. */
    fun close() {
        closed = true
    }
}

/** A remote track received under the server's consumer id. */
class Consumer internal constructor(
    private val transport: RecvTransport,
    val id: String,
    val producerId: String,
    val kind: String,
    val track: org.webrtc.MediaStreamTrack,
    val rtpParameters: String,
) {
    @Volatile
    var closed = false
        private set

    /** Ends the remote track and leaves the transport. */
    fun close() {
        if (closed) return
        closed = true
        track.dispose()
        transport.remove(this)
    }
}
