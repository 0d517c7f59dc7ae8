// Stand-in for the meeting backend: its REST API (tokens, participant, preset, room node, ICE
// servers, plugins, presigned file upload, chat) on Ktor CIO with the socket-service endpoint at
// /ws, plus the room node (RoomSocketServer), all on 127.0.0.1 and in memory.
package io.evbenor.stubserver

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.PresignedUrlData
import io.evbenor.core.network.PresignedUrlRequest
import io.evbenor.core.network.PresignedUrlResponse
import io.evbenor.core.network.info.HostPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.PresetInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.network.models.IceServersResponse
import io.evbenor.core.network.models.PluginData
import io.evbenor.core.network.models.PluginsResponse
import io.evbenor.core.network.models.RoomNodeData
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLPathPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable

/** What a token says about its holder. */
@Serializable
internal data class TokenClaims(
    val participantId: String,
    val name: String,
    val roomName: String,
    val preset: String,
    val orgId: String,
    val roomType: String,
    val maxVideoCount: Int = 6,
)

@Serializable
private data class TokenRequest(
    val name: String,
    val roomName: String,
    val preset: String,
    val roomType: String? = null,
    val maxVideoCount: Int? = null,
)

@Serializable
private data class TokenResponse(val token: String, val participantId: String)

private val ALL_HOST = HostPermissions(true, true, true, true, true, true)

private val PARTICIPANT = SelfPermissions(
    canPublishAudio = true,
    canPublishVideo = true,
    canSendChatText = true,
    canSendChatFile = true,
    canCreatePoll = true,
    canVotePoll = true,
)

/** Preset name to its permissions; "waiting" also sends its peers to the waiting room. */
internal val PRESETS = mapOf(
    "host" to SelfPermissions(ALL_HOST, true, true, true, true, false, true, true, true),
    "participant" to PARTICIPANT,
    "waiting" to PARTICIPANT,
    "webinar_viewer" to SelfPermissions(canSendChatText = true, canVotePoll = true),
    "recorder" to SelfPermissions(canRecord = true),
)

private val PLUGINS = listOf("whiteboard" to "Whiteboard", "notes" to "Shared notes")

/**
 * The backend on free ports of 127.0.0.1. Tokens are base64url(header).base64url(claims).
 * base64url(HMAC-SHA256) under a key of this instance; REST calls with any other bearer get 401
 * and both sockets refuse them. A room's type is fixed by its first token.
 */
class StubMeetingServer {
    private val json = BaseApiService.json
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val orgId = UUID.randomUUID().toString()
    private val rooms = RoomSocketServer(::verify)
    private val hub = SocketServiceHub { token -> verify(token)?.let { ServicePeer(it.participantId, it.name) } }
    /** Uploaded files by "uuid/fileName": bytes and Content-Type. */
    private val files = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    private val refusedPaths = ConcurrentHashMap.newKeySet<String>()
    private lateinit var http: EmbeddedServer<*, *>
    private lateinit var roomNodeLink: String

    lateinit var baseUrl: String
        private set

    fun start() {
        roomNodeLink = "http://127.0.0.1:${rooms.start()}"
        http = embeddedServer(CIO, host = "127.0.0.1", port = 0) { module() }.start(wait = false)
        baseUrl = "http://127.0.0.1:${runBlocking { http.engine.resolvedConnectors().first().port }}"
    }

    fun stop() {
        http.stop(0, 1000)
        rooms.stop()
    }

    /** Pushes the polls to every joined peer of the room as one batch, keeping them there. */
    fun pushPolls(roomName: String, polls: List<WebSocketPoll>) = rooms.pushPolls(roomName, polls)

    /** Pushes chat messages, whoever they name as sender, to every joined peer of the room. */
    fun pushChat(roomName: String, messages: List<WebSocketChatMessage>) = rooms.pushChat(roomName, messages)

    /** The next call to the REST [path] is answered 503, as by a backend that is down. */
    fun refuseNext(path: String) {
        refusedPaths += path
    }

    /** The next room socket request of [type] is refused. */
    fun refuseNext(type: OutboundMeetingEventType) = rooms.refuseNext(type)

    private fun Application.module() {
        install(WebSockets)
        intercept(ApplicationCallPipeline.Monitoring) { println("REST ${context.request.httpMethod.value} ${context.request.path()}") }
        routing {
            post("/v2/tokens") {
                val request = json.decodeFromString<TokenRequest>(call.receiveText())
                if (request.preset !in PRESETS) return@post call.respondText("unknown preset", status = HttpStatusCode.BadRequest)
                val room = rooms.openRoom(request.roomName, request.roomType ?: "GROUP_CALL")
                val claims = TokenClaims(
                    UUID.randomUUID().toString(), request.name, request.roomName, request.preset, orgId, room.type,
                    request.maxVideoCount ?: 6,
                )
                call.respondJson(TokenResponse(sign(claims), claims.participantId))
            }
            get("/v2/participant") {
                withClaims { claims ->
                    val room = rooms.openRoom(claims.roomName, claims.roomType)
                    call.respondJson(ParticipantInfo(claims.participantId, claims.name, null, claims.participantId, room.uuid, room.type))
                }
            }
            get("/v2/preset") {
                withClaims { call.respondJson(PresetInfo(it.preset, it.maxVideoCount, PRESETS.getValue(it.preset))) }
            }
            get("/v2/room-node") {
                withClaims { call.respondJson(RoomNodeData("Room ${it.roomName}", roomNodeLink)) }
            }
            get("/v2/ice-servers") {
                withClaims { call.respondJson(IceServersResponse(listOf(IceServerData("stun:127.0.0.1:3478")))) }
            }
            get("/v2/plugins") {
                withClaims {
                    call.respondJson(PluginsResponse(PLUGINS.map { (id, name) -> PluginData(id, name, "$name plugin", "", "$baseUrl/plugins/$id") }))
                }
            }
            get("/plugins/{id}") {
                val name = PLUGINS.toMap()[call.parameters["id"]] ?: return@get call.respondText("no such plugin", status = HttpStatusCode.NotFound)
                call.respondText("<!doctype html><html><head><title>$name</title></head><body><h1>$name</h1></body></html>", ContentType.Text.Html)
            }
            post("/v2/presigned-url") {
                withClaims {
                    val request = json.decodeFromString<PresignedUrlRequest>(call.receiveText())
                    val location = "$baseUrl/files/${UUID.randomUUID()}/${request.fileName.encodeURLPathPart()}"
                    call.respondJson(PresignedUrlResponse(PresignedUrlData(location.replace("/files/", "/uploads/"), location)))
                }
            }
            put("/uploads/{uuid}/{name}") {
                val type = call.request.header(HttpHeaders.ContentType) ?: ContentType.Application.OctetStream.toString()
                files["${call.parameters["uuid"]}/${call.parameters["name"]}"] = call.receive<ByteArray>() to type
                call.respondText("stored")
            }
            get("/files/{uuid}/{name}") {
                val (bytes, type) = files["${call.parameters["uuid"]}/${call.parameters["name"]}"]
                    ?: return@get call.respondText("no such file", status = HttpStatusCode.NotFound)
                call.respondBytes(bytes, ContentType.parse(type))
            }
            post("/v2/chat") {
                withClaims { claims ->
                    val time = System.currentTimeMillis()
                    val sent = json.decodeFromString<WebSocketChatMessagesModel>(call.receiveText()).messages.orEmpty()
                        .map { it.copy(userId = claims.participantId, displayName = claims.name, time = time) }
                    rooms.pushChat(claims.roomName, sent)
                    call.respondJson(WebSocketChatMessagesModel(sent))
                }
            }
            webSocket("/ws") { hub.handle(this) }
        }
    }

    /** Runs [block] with the bearer token's claims, or answers 401 (503 where a call is refused). */
    private suspend fun RoutingContext.withClaims(block: suspend (TokenClaims) -> Unit) {
        val claims = call.request.header(HttpHeaders.Authorization)?.removePrefix("Bearer ")?.let(::verify)
        if (refusedPaths.remove(call.request.path())) call.respondText("unavailable", status = HttpStatusCode.ServiceUnavailable)
        else if (claims == null) call.respondText("unknown token", status = HttpStatusCode.Unauthorized) else block(claims)
    }

    private suspend inline fun <reified T> ApplicationCall.respondJson(value: T) =
        respondText(json.encodeToString(value), ContentType.Application.Json)

    private fun sign(claims: TokenClaims): String {
        val body = base64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + base64(json.encodeToString(claims).toByteArray())
        return body + "." + base64(hmac(body))
    }

    /** The claims of a token this instance signed, else null. */
    private fun verify(token: String): TokenClaims? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val signature = base64(hmac(parts[0] + "." + parts[1]))
        if (!MessageDigest.isEqual(signature.toByteArray(), parts[2].toByteArray())) return null
        return runCatching { json.decodeFromString<TokenClaims>(String(Base64.getUrlDecoder().decode(parts[1]))) }.getOrNull()
    }

    private fun hmac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

/** Starts the stand-in server and blocks. */
fun main() {
    val server = StubMeetingServer()
    server.start()
    println("Stand-in meeting server: ${server.baseUrl}")
    Thread.currentThread().join()
}
