// Stand-in for the meeting backend's room node: the socket.io server a client joins a room on,
// keeping every room in memory and answering the room socket protocol of
// io.evbenor.core.socket.events without any media.
package io.evbenor.stubserver

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthorizationListener
import com.corundumstudio.socketio.AuthorizationResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.HandshakeData
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.VoidAckCallback
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.InboundMeetingEventType.*
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType.*
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.*
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RoomStateModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The room socket on 127.0.0.1. A client connects with the query peerId, authToken and roomURL;
 * the token must verify and name that room. Every request under SEND_MESSAGE gets an answer in
 * its ack (a typed answer, {"type":"ack"}, or {"type":"ack","payload":{"error":...}} when refused);
 * pushes go under SERVER_MESSAGE, after the answer of the request that caused them. Peers are
 * identified by their peerId; their userId is the token's participantId.
 */
internal class RoomSocketServer(private val verify: (authToken: String) -> TokenClaims?) {

    class Peer(val client: SocketIOClient, val id: String, val claims: TokenClaims, val room: Room) {
        val permissions: SelfPermissions = PRESETS.getValue(claims.preset)
        val isRecorder get() = claims.preset == "recorder"
        var joined = false
        var audioMuted = true
        var presenting = false

        fun user() = WebSocketMeetingPeerUser(
            id = id,
            userId = claims.participantId,
            name = claims.name,
            isHost = permissions.host.canKickParticipant,
            clientSpecificId = claims.participantId,
            audioMuted = audioMuted,
            flags = WebSocketPeerFlags(recorder = isRecorder, hiddenParticipant = false),
        )

        fun waitlistEntry() = WebSocketWaitlistPeerAdded(id, claims.participantId, claims.name)
    }

    class Producer(val id: String, val peer: Peer, val kind: String, val rtpParameters: JsonElement?, val screenShare: Boolean)

    class Consumer(val id: String, val producer: Producer, val peer: Peer) {
        var paused = false
    }

    class Room(val name: String, val type: String) {
        val uuid = UUID.randomUUID().toString()
        /** Connected peers by peer id. */
        val peers = LinkedHashMap<String, Peer>()
        /** Joined peers in join order. */
        val joined = mutableListOf<Peer>()
        val waitlist = mutableListOf<Peer>()
        /** Peer ids a host let in from the waiting room. */
        val admitted = mutableSetOf<String>()
        val producers = mutableListOf<Producer>()
        val consumers = mutableListOf<Consumer>()
        val polls = LinkedHashMap<String, WebSocketPoll>()
        val plugins = LinkedHashMap<String, WebSocketPluginEnabled>()
        var startedAt: String? = null
        var pinnedPeerId: String? = null
        var activeSpeaker: String? = null
    }

    private val json = BaseApiService.json
    /** Guards every room; pushes are queued in [pending] and sent by [flush] under it. */
    private val lock = Any()
    private val rooms = HashMap<String, Room>()
    private val bySession = HashMap<UUID, Peer>()
    private val pending = mutableListOf<Pair<Peer, String>>()
    private val toDrop = mutableListOf<Peer>()
    private val refused = mutableSetOf<OutboundMeetingEventType>()
    private lateinit var server: SocketIOServer

    /** Starts on a free port and returns it. */
    fun start(): Int {
        val port = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            this.port = port
            pingInterval = 2_000
            authorizationListener = AuthorizationListener { AuthorizationResult(claimsOf(it) != null) }
        }
        server = SocketIOServer(config)
        server.addConnectListener { client -> onConnect(client) }
        server.addDisconnectListener { client -> onDisconnect(client) }
        server.addEventListener(OutboundMeetingEvents.SEND_MESSAGE.eventName, String::class.java) { client, text, ack ->
            onRequest(client, text, ack)
        }
        server.start()
        return port
    }

    fun stop() = server.stop()

    /** The room of that name, created with [type] if it is new; an existing room keeps its type. */
    fun openRoom(name: String, type: String): Room = synchronized(lock) { rooms.getOrPut(name) { Room(name, type) } }

    /** Pushes chat messages to every joined peer of the room: one as chatMessage, more as chatMessages. */
    fun pushChat(roomName: String, messages: List<WebSocketChatMessage>) = synchronized(lock) {
        rooms[roomName]?.joined?.forEach {
            if (messages.size == 1) push(it, WEB_SOCKET_ON_CHAT_MESSAGE, messages[0])
            else push(it, WEB_SOCKET_ON_CHAT_MESSAGES, WebSocketChatMessagesModel(messages))
        }
        flush()
    }

    /** Keeps the polls in the room and pushes them to every joined peer in one polls push. */
    fun pushPolls(roomName: String, polls: List<WebSocketPoll>) = synchronized(lock) {
        val room = rooms[roomName] ?: return@synchronized
        polls.forEach { room.polls[it.id] = it }
        room.joined.forEach { push(it, WEB_SOCKET_ON_POLLS, WebSocketPollsModel(polls.associateBy { poll -> poll.id })) }
        flush()
    }

    /** The next request of [type], from any peer, is refused. */
    fun refuseNext(type: OutboundMeetingEventType) = synchronized(lock) { refused += type }

    private fun claimsOf(handshake: HandshakeData): TokenClaims? {
        val claims = handshake.getSingleUrlParam("authToken")?.let(verify) ?: return null
        val fits = handshake.getSingleUrlParam("peerId") != null && handshake.getSingleUrlParam("roomURL") == claims.roomName
        return claims.takeIf { fits }
    }

    private fun onConnect(client: SocketIOClient) = synchronized(lock) {
        val claims = claimsOf(client.handshakeData) ?: return@synchronized client.disconnect()
        val room = rooms.getValue(claims.roomName)
        val peer = Peer(client, client.handshakeData.getSingleUrlParam("peerId"), claims, room)
        room.peers[peer.id] = peer
        bySession[client.sessionId] = peer
        println("room ${room.name}: ${peer.id} (${claims.name}, ${claims.preset}) connected")
    }

    private fun onDisconnect(client: SocketIOClient) = synchronized(lock) {
        val peer = bySession.remove(client.sessionId) ?: return@synchronized
        println("room ${peer.room.name}: ${peer.id} disconnected")
        if (peer.room.peers[peer.id] === peer) peer.room.peers.remove(peer.id)
        leave(peer)
        flush()
    }

    private fun onRequest(client: SocketIOClient, text: String, ack: AckRequest) = synchronized(lock) {
        val peer = bySession[client.sessionId] ?: return@synchronized
        val answer = try {
            val message = json.parseToJsonElement(text).jsonObject
            val type = OutboundMeetingEventType.fromType(requireNotNull(message["type"]).jsonPrimitive.content)
            println("room ${peer.room.name}: ${peer.id} ${type.type}")
            check(!refused.remove(type)) { "${type.type} refused" }
            handle(peer, type, message["payload"])
        } catch (e: Exception) {
            pending.clear()
            toDrop.clear()
            println("room ${peer.room.name}: ${peer.id} refused: ${e.message}")
            buildJsonObject {
                put("type", WEB_SOCKET_ACK.type)
                putJsonObject("payload") { put("error", e.message ?: e.toString()) }
            }.toString()
        }
        ack.sendAckData(answer)
        flush()
    }

    private fun handle(peer: Peer, type: OutboundMeetingEventType, payload: JsonElement?): String {
        val room = peer.room
        val fields = payload as? JsonObject
        fun field(name: String) = fields?.get(name)?.jsonPrimitive?.contentOrNull
        fun target(id: String?) = requireNotNull(room.peers[id]) { "no peer $id" }
        fun joinedTarget(id: String?) = requireNotNull(room.joined.firstOrNull { it.id == id }) { "no joined peer $id" }
        val host = peer.permissions.host
        return when (type) {
            GET_ROOM_STATE -> answer(
                WEB_SOCKET_ROOM_STATE,
                WebSocketRoomStateModel(RoomStateModel(room.joined.filter { it !== peer }.map { it.user() }, room.plugins.values.toList())),
            )
            GET_ROUTER_RTP_CAPABILITIES -> answer(WEB_SOCKET_ROUTER_RTP_CAPABILITIES, ROUTER_CAPABILITIES)
            JOIN_ROOM -> join(peer, payload?.let { json.decodeFromJsonElement(JoinRoomPayloadRequestModel.serializer(), it) })
            CREATE_WEB_RTC_TRANSPORT -> answer(WEB_SOCKET_WEB_RTC_TRANSPORT_CREATED, transport())
            // Connecting a transport and resuming a consumer are only acknowledged: the payload is
            // ignored, nothing in the room changes, and a consumer paused by pauseOffPage stays
            // marked paused. A mediasoup-style server, by contrast, connects its WebRTC transport
            // with the client's DTLS parameters and resumes the consumer's media.
            CONNECT_WEB_RTC_TRANSPORT, RESUME_CONSUMER -> ack()
            PRODUCE -> produce(peer, requireNotNull(fields) { "no produce payload" })
            GET_PAGE -> page(peer, requireNotNull(fields?.get("pageNum")).jsonPrimitive.int).let { ids ->
                answer(WEB_SOCKET_GET_PAGE, WebSocketGetPageModel(ids)).also { pauseOffPage(peer, ids) }
            }
            MUTE_SELF_AUDIO -> ack().also {
                peer.audioMuted = true
                room.joined.forEach { push(it, WEB_SOCKET_PEER_MUTED, WebSocketPeerMuteModel(peer.id)) }
                if (room.activeSpeaker == peer.id) {
                    room.activeSpeaker = null
                    others(peer).forEach { push(it, WEB_SOCKET_NO_ACTIVE_SPEAKER) }
                }
            }
            UN_MUTE_SELF_AUDIO -> ack().also {
                peer.audioMuted = false
                room.activeSpeaker = peer.id
                room.joined.forEach { push(it, WEB_SOCKET_PEER_UNMUTED, WebSocketPeerMuteModel(peer.id)) }
                others(peer).forEach { push(it, WEB_SOCKET_ACTIVE_SPEAKER, WebSocketActiveSpeakerModel(peer.id)) }
            }
            MUTE_VIDEO -> ack().also {
                val producer = requireNotNull(room.producers.firstOrNull { it.id == field("producerId") && it.peer === peer }) { "no such producer" }
                closeProducer(producer)
                push(peer, WEB_SOCKET_PRODUCER_CLOSED, WebSocketProducerClosedModel(producer.id))
            }
            KICK_PEER -> ack().also {
                check(host.canKickParticipant) { "not allowed to kick" }
                kick(target(field("id")))
            }
            KICK_ALL -> ack().also {
                check(host.canKickParticipant) { "not allowed to kick" }
                room.peers.values.filter { it !== peer }.forEach { kick(it) }
            }
            MUTE_ALL_AUDIO -> ack().also {
                check(host.canMuteAudio) { "not allowed to mute audio" }
                others(peer).forEach { push(it, WEB_SOCKET_MUTE_ALL_AUDIO, fields ?: JsonObject(emptyMap())) }
            }
            MUTE_ALL_VIDEO -> ack().also {
                check(host.canMuteVideo) { "not allowed to mute video" }
                others(peer).forEach { push(it, WEB_SOCKET_MUTE_ALL_VIDEO) }
            }
            MUTE_PEER_AUDIO -> ack().also {
                check(host.canMuteAudio) { "not allowed to mute audio" }
                push(joinedTarget(field("id")), WEB_SOCKET_DISABLE_AUDIO)
            }
            MUTE_PEER_VIDEO -> ack().also {
                check(host.canMuteVideo) { "not allowed to mute video" }
                push(joinedTarget(field("id")), WEB_SOCKET_DISABLE_VIDEO)
            }
            PIN_PARTICIPANT -> ack().also {
                check(host.canPinParticipant) { "not allowed to pin" }
                room.pinnedPeerId = field("id")
                room.joined.forEach { push(it, WEB_SOCKET_PEER_PINNED, WebSocketPeerPinnedModel(room.pinnedPeerId)) }
            }
            ACCEPT_WAITING_REQUEST -> ack().also {
                check(host.canAcceptWaitingRequests) { "not allowed to accept waiting requests" }
                admit(room, waiting(room, field("id")))
            }
            ACCEPT_ALL_WAITING_REQUESTS -> ack().also {
                check(host.canAcceptWaitingRequests) { "not allowed to accept waiting requests" }
                room.waitlist.toList().forEach { admit(room, it) }
            }
            REJECT_WAITING_REQUEST -> ack().also {
                check(host.canAcceptWaitingRequests) { "not allowed to reject waiting requests" }
                val waiting = waiting(room, field("id"))
                room.waitlist.remove(waiting)
                (listOf(waiting) + waitlistHosts(room)).forEach {
                    push(it, WEB_SOCKET_WAITLIST_PEER_REJECTED, WebSocketWaitlistPeerRejected(waiting.id))
                }
            }
            GET_POLLS -> answer(WEB_SOCKET_ON_POLLS, WebSocketPollsModel(room.polls.toMap()))
            NEW_POLL -> ack().also {
                check(peer.permissions.canCreatePoll) { "not allowed to create polls" }
                val poll = WebSocketPoll(
                    id = UUID.randomUUID().toString(),
                    question = requireNotNull(field("question")),
                    options = requireNotNull(fields?.get("options")).jsonArray.map { WebSocketPollOption(it.jsonPrimitive.content) },
                    anonymous = fields?.get("anonymous")?.jsonPrimitive?.booleanOrNull ?: false,
                    hideVotes = fields?.get("hideVotes")?.jsonPrimitive?.booleanOrNull ?: false,
                    createdBy = peer.claims.name,
                    createdByUserId = peer.claims.participantId,
                )
                room.polls[poll.id] = poll
                room.joined.forEach { push(it, WEB_SOCKET_ON_POLL, WebSocketPollModel(poll)) }
            }
            VOTE_POLL -> ack().also {
                check(peer.permissions.canVotePoll) { "not allowed to vote" }
                val poll = requireNotNull(room.polls[field("pollId")]) { "no poll ${field("pollId")}" }
                check(peer.id !in poll.voted) { "already voted" }
                val index = requireNotNull(fields?.get("index")).jsonPrimitive.int
                val options = poll.options.mapIndexed { i, option ->
                    if (i != index) option
                    else option.copy(votes = option.votes + WebSocketPollVote(peer.id, peer.claims.name), count = option.count + 1)
                }
                val voted = poll.copy(options = options, voted = poll.voted + peer.id)
                room.polls[poll.id] = voted
                room.joined.forEach { push(it, WEB_SOCKET_ON_POLL, WebSocketPollModel(voted)) }
            }
            ENABLE_PLUGIN -> ack().also {
                check(peer.permissions.canLaunchPlugins) { "not allowed to launch plugins" }
                val enabled = WebSocketPluginEnabled(requireNotNull(field("id")), peer.id)
                room.plugins[enabled.id] = enabled
                room.joined.forEach { push(it, WEB_SOCKET_PLUGIN_ENABLED, enabled) }
            }
            DISABLE_PLUGIN -> ack().also {
                check(peer.permissions.canLaunchPlugins) { "not allowed to close plugins" }
                val id = requireNotNull(field("id"))
                room.plugins.remove(id)
                room.joined.forEach { push(it, WEB_SOCKET_PLUGIN_DISABLED, WebSocketPluginDisabled(id, peer.id)) }
            }
            PLUGIN_EVENT -> ack().also {
                val event = WebSocketPluginEvent(requireNotNull(field("id")), fields?.get("data"))
                others(peer).forEach { push(it, WEB_SOCKET_PLUGIN_EVENT, event) }
            }
            REQUEST_TO_JOIN_STAGE -> ack().also {
                val request = WebSocketWebinarRequestToJoinPeerAdded(peer.id, peer.claims.name, requireNotNull(payload).jsonPrimitive.content)
                stageHosts(room).forEach { push(it, WEB_SOCKET_REQUEST_TO_JOIN_STAGE_PEER_ADDED, request) }
            }
            ACCEPT_PRESENTING_REQUEST -> ack().also {
                check(host.canAcceptStageRequests) { "not allowed to accept stage requests" }
                (payload as JsonArray).map { joinedTarget(it.jsonObject["id"]?.jsonPrimitive?.contentOrNull) }.forEach {
                    push(it, WEB_SOCKET_REQUEST_TO_JOIN_STAGE_ACCEPTED, WebSocketWebinarPresentRequestAccepted("REQUEST_TO_PRESENT"))
                }
            }
            REJECT_PRESENTING_REQUEST -> ack().also {
                check(host.canAcceptStageRequests) { "not allowed to reject stage requests" }
                val rejected = joinedTarget(field("id"))
                (stageHosts(room) + rejected).distinct().forEach {
                    push(it, WEB_SOCKET_PEER_REJECTED_TO_JOIN_STAGE, WebSocketWebinarStagePeer(rejected.id))
                }
            }
            START_PRESENTING -> ack().also {
                peer.presenting = true
                room.joined.forEach { push(it, WEB_SOCKET_PEER_ADDED_TO_STAGE, WebSocketWebinarStagePeer(peer.id)) }
            }
            STOP_PRESENTING -> ack().also {
                peer.presenting = false
                push(peer, WEB_SOCKET_STOPPED_PRESENTING)
            }
        }
    }

    /**
     * A waiting-preset peer no host has let in goes to the waitlist; anyone else joins, gets a
     * consumer for every producer in the room, and every joined peer gets its selected peers anew.
     */
    private fun join(peer: Peer, request: JoinRoomPayloadRequestModel?): String {
        val room = peer.room
        check(!peer.joined) { "already joined" }
        check(room.joined.none { it.claims.participantId == peer.claims.participantId }) { "participant is already in the room" }
        if (peer.claims.preset == "waiting" && peer.id !in room.admitted) {
            if (peer !in room.waitlist) {
                room.waitlist += peer
                waitlistHosts(room).forEach { push(it, WEB_SOCKET_WAITLIST_PEER_ADDED, peer.waitlistEntry()) }
            }
            return answer(WEB_SOCKET_ROOM_JOINED, WebSocketJoinRoomModel(waitlisted = true))
        }
        peer.audioMuted = request?.audioMuted ?: true
        room.startedAt = room.startedAt ?: Instant.now().toString()
        room.joined.forEach {
            push(it, WEB_SOCKET_PEER_JOINED, peer.user())
            if (peer.isRecorder) push(it, WEB_SOCKET_RECORDING_STARTED)
        }
        room.joined += peer
        peer.joined = true
        room.producers.forEach { consume(peer, it) }
        room.joined.forEach { push(it, WEB_SOCKET_SELECTED_PEERS, WebSocketSelectedPeersModel(selectedPeers(it))) }
        val joined = WebSocketJoinRoomModel(
            waitlisted = false,
            startedAt = room.startedAt,
            pinnedPeerId = room.pinnedPeerId,
            waitlistedPeers = room.waitlist.map { it.waitlistEntry() }.takeIf { peer.permissions.host.canAcceptWaitingRequests },
        )
        return answer(WEB_SOCKET_ROOM_JOINED, joined)
    }

    /** Takes the peer out of the waitlist or the joined peers, closing what it produced. */
    private fun leave(peer: Peer) {
        val room = peer.room
        if (room.waitlist.remove(peer)) {
            waitlistHosts(room).forEach { push(it, WEB_SOCKET_WAITLIST_PEER_CLOSED, WebSocketWaitlistPeerClosed(peer.id)) }
        }
        if (!room.joined.remove(peer)) return
        peer.joined = false
        room.producers.filter { it.peer === peer }.forEach { closeProducer(it) }
        room.consumers.removeAll { it.peer === peer }
        if (room.pinnedPeerId == peer.id) room.pinnedPeerId = null
        if (room.activeSpeaker == peer.id) room.activeSpeaker = null
        room.joined.forEach {
            push(it, WEB_SOCKET_PEER_LEFT, WebSocketPeerLeftModel(peer.id))
            if (peer.isRecorder) push(it, WEB_SOCKET_RECORDING_STOPPED)
        }
    }

    private fun kick(peer: Peer) {
        push(peer, WEB_SOCKET_KICKED)
        leave(peer)
        toDrop += peer
    }

    private fun produce(peer: Peer, fields: JsonObject): String {
        val kind = requireNotNull(fields["kind"]).jsonPrimitive.content
        val permissions = peer.permissions
        check(peer.presenting || if (kind == "audio") permissions.canPublishAudio else permissions.canPublishVideo) { "not allowed to publish $kind" }
        val screenShare = (fields["appData"] as? JsonObject)?.get("screenShare")?.jsonPrimitive?.booleanOrNull ?: false
        val producer = Producer(UUID.randomUUID().toString(), peer, kind, fields["rtpParameters"], screenShare)
        peer.room.producers += producer
        others(peer).forEach { consume(it, producer) }
        return answer(WEB_SOCKET_PRODUCER_CONNECT, WebSocketProducerConnectModel(producer.id))
    }

    private fun consume(peer: Peer, producer: Producer) {
        val consumer = Consumer(UUID.randomUUID().toString(), producer, peer)
        peer.room.consumers += consumer
        // The consumer is handed the producer's rtpParameters exactly as the producer sent them. A
        // mediasoup-style server computes a consumer's own RTP parameters for the receiving device
        // instead.
        val model = WebSocketConsumerModel(
            id = consumer.id,
            peerId = producer.peer.id,
            producerId = producer.id,
            kind = producer.kind,
            rtpParameters = producer.rtpParameters,
            appData = ConsumerAppData(producer.peer.id, producer.screenShare),
        )
        push(peer, WEB_SOCKET_NEW_CONSUMER, model)
    }

    private fun closeProducer(producer: Producer) {
        val room = producer.peer.room
        room.producers.remove(producer)
        room.consumers.filter { it.producer === producer }.forEach {
            room.consumers.remove(it)
            push(it.peer, WEB_SOCKET_CLOSE_CONSUMER, WebSocketConsumerClosedModel(it.id))
        }
    }

    private fun admit(room: Room, waiting: Peer) {
        room.waitlist.remove(waiting)
        room.admitted += waiting.id
        (listOf(waiting) + waitlistHosts(room)).forEach {
            push(it, WEB_SOCKET_WAITLIST_PEER_ACCEPTED, WebSocketWaitlistPeerAccepted(waiting.id))
        }
    }

    private fun waiting(room: Room, id: String?) = requireNotNull(room.waitlist.firstOrNull { it.id == id }) { "no waiting peer $id" }

    /** Page 0 is the first maxVideoCount joined peers; page k >= 1 is joined[(k-1)*max, k*max). */
    private fun page(peer: Peer, pageNum: Int): List<String> {
        val max = peer.claims.maxVideoCount
        val ids = visible(peer.room).map { it.id }
        return if (pageNum == 0) ids.take(max) else ids.drop((pageNum - 1) * max).take(max)
    }

    /** The camera video of peers off the page a peer looks at is paused for it, and resumed when back on. */
    private fun pauseOffPage(peer: Peer, pageIds: List<String>) {
        peer.room.consumers.filter { it.peer === peer && it.producer.kind == "video" && !it.producer.screenShare }.forEach {
            val paused = it.producer.peer.id !in pageIds
            if (paused == it.paused) return@forEach
            it.paused = paused
            if (paused) push(peer, WEB_SOCKET_PAUSE_CONSUMER, WebSocketConsumerClosedModel(it.id))
            else push(peer, WEB_SOCKET_RESUME_CONSUMER, WebSocketConsumerResumedModel(it.id))
        }
    }

    private fun selectedPeers(peer: Peer) = visible(peer.room).filter { it !== peer }.take(peer.claims.maxVideoCount - 1).map { it.id }

    /** Joined peers shown in the grid: all but recorders. */
    private fun visible(room: Room) = room.joined.filter { !it.isRecorder }

    private fun others(peer: Peer) = peer.room.joined.filter { it !== peer }

    private fun waitlistHosts(room: Room) = room.joined.filter { it.permissions.host.canAcceptWaitingRequests }

    private fun stageHosts(room: Room) = room.joined.filter { it.permissions.host.canAcceptStageRequests }

    private fun transport() = WebRtcCreateTransportModel(
        id = UUID.randomUUID().toString(),
        iceParameters = json.parseToJsonElement("""{"usernameFragment":"${UUID.randomUUID()}","password":"${UUID.randomUUID()}","iceLite":true}"""),
        iceCandidates = json.parseToJsonElement("""[{"foundation":"udpcandidate","ip":"127.0.0.1","port":40000,"priority":1076302079,"protocol":"udp","type":"host"}]"""),
        dtlsParameters = json.parseToJsonElement("""{"role":"auto","fingerprints":[{"algorithm":"sha-256","value":"${"AB:".repeat(31)}AB"}]}"""),
    )

    private inline fun <reified T> answer(type: InboundMeetingEventType, payload: T): String =
        buildJsonObject {
            put("type", type.type)
            put("payload", json.encodeToJsonElement(payload))
        }.toString()

    private fun ack() = buildJsonObject { put("type", WEB_SOCKET_ACK.type) }.toString()

    private inline fun <reified T> push(peer: Peer, type: InboundMeetingEventType, payload: T) {
        pending += peer to answer(type, payload)
    }

    private fun push(peer: Peer, type: InboundMeetingEventType) {
        pending += peer to buildJsonObject { put("type", type.type) }.toString()
    }

    /** Sends the queued pushes in order, each asking for an ack, then drops kicked peers. */
    private fun flush() {
        val messages = pending.toList()
        val dropped = toDrop.toList()
        pending.clear()
        toDrop.clear()
        messages.forEach { (peer, message) ->
            println("room ${peer.room.name}: -> ${peer.id} ${message.substringAfter("\"type\":\"").substringBefore('"')}")
            peer.client.sendEvent(OutboundMeetingEvents.SERVER_MESSAGE.eventName, object : VoidAckCallback() {
                override fun onSuccess() = println("room ${peer.room.name}: <- ${peer.id} ack")
            }, message)
        }
        dropped.forEach { it.client.disconnect() }
    }

    private companion object {
        /**
         * The router capabilities are a fixed list: one Opus audio codec and one VP8 video codec,
         * with no header extensions. A mediasoup-style router reports capabilities derived from
         * the codecs it was configured with.
         */
        val ROUTER_CAPABILITIES = RouterCapabilitiesModel(
            codecs = BaseApiService.json.parseToJsonElement(
                """[{"kind":"audio","mimeType":"audio/opus","clockRate":48000,"channels":2,"preferredPayloadType":100},""" +
                    """{"kind":"video","mimeType":"video/VP8","clockRate":90000,"preferredPayloadType":101}]""",
            ),
            headerExtensions = JsonArray(emptyList()),
        )
    }
}
