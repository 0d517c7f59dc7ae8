/*
 * Holds the meeting's polls as DytePollMessage objects. loadPolls replaces the list from a
 * GET_POLLS socket reply, and onNewPoll merges single polls pushed by the server. Both hold the
 * list's lock and send listeners a copy, so listeners never hold the list being changed. Voting
 * and creating check the preset and then only send a socket message; the list changes only through
 * loadPolls and onNewPoll.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The meeting's polls: loaded on join, then kept up to date by the server's poll pushes.
 */
internal class PollController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPollController {

    /**
     * Lock this list itself when changing it, as loadPolls and onNewPoll do.
     */
    override val polls = arrayListOf<DytePollMessage>()

    override suspend fun loadPolls() {
        val response = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_POLLS, null)
        // The reply's payload is cast to WebSocketPollsModel; any other payload type throws
        // ClassCastException out of loadPolls.
        val pollsModel = controllerContainer.socketMessageResponseParser.parseResponse(response)
            .payload as WebSocketPollsModel
        synchronized(polls) {
            // Clearing and refilling under one lock keeps onNewPoll from running between the clear
            // and the refill.
            polls.clear()
            pollsModel.polls?.values?.forEach { polls.add(toPollMessage(it)) }
            // An empty or missing poll map clears the list without telling listeners.
            if (polls.isNotEmpty()) {
                controllerContainer.eventController.triggerEvent(DyteEventType.OnPollUpdates(polls.toList()))
            }
        }
    }

    /**
     * A poll already held is replaced by the pushed one (its votes changed); any other is new.
     * Pushes come on the socket's thread while a load may be replacing the list.
     */
    override fun onNewPoll(websocketPoll: WebSocketPoll) = synchronized(polls) {
        val poll = toPollMessage(websocketPoll)
        // Matched by id. With polls [p1, p2], a push for p2 replaces index 1 and raises only
        // OnPollUpdates; a push for p3 is appended and also raises OnNewPoll.
        val index = polls.indexOfFirst { it.id == poll.id }
        if (index >= 0) {
            polls[index] = poll
        } else {
            polls.add(poll)
            controllerContainer.eventController.triggerEvent(DyteEventType.OnNewPoll(poll))
        }
        controllerContainer.eventController.triggerEvent(DyteEventType.OnPollUpdates(polls.toList()))
    }

    override suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption) {
        if (!controllerContainer.presetController.canVotePoll()) {
            throw UnsupportedOperationException("not allowed to vote on a poll")
        }
        // Found by equality among the poll's options, so voting for the second of three options
        // sends index 1; an option not found fails the require below with
        // IllegalArgumentException.
        val index = dytePollMessage.options.indexOf(dytePollOption)
        require(index >= 0) { "option is not one of the poll's options" }
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.VOTE_POLL,
            JsonObject(mapOf("pollId" to JsonPrimitive(dytePollMessage.id), "index" to JsonPrimitive(index))),
        )
    }

    override suspend fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean) {
        if (!controllerContainer.presetController.canCreatePoll()) {
            throw UnsupportedOperationException("not allowed to create a poll")
        }
        // Options are sent in the order given, as a JSON array of strings.
        controllerContainer.socketController.sendMessage(
            OutboundMeetingEventType.NEW_POLL,
            JsonObject(
                mapOf(
                    "question" to JsonPrimitive(question),
                    "options" to JsonArray(options.map { JsonPrimitive(it) }),
                    "anonymous" to JsonPrimitive(anonymous),
                    "hideVotes" to JsonPrimitive(hideVotes),
                )
            ),
        )
    }

    /**
     * Each option keeps its text, its voters as id and name pairs, and its count as received.
     */
    private fun toPollMessage(poll: WebSocketPoll) = DytePollMessage(
        id = poll.id,
        question = poll.question,
        anonymous = poll.anonymous,
        hideVotes = poll.hideVotes,
        createdBy = poll.createdBy,
        options = poll.options.map { option ->
            DytePollOption(option.text, option.votes.map { DytePollVote(it.id, it.name) }, option.count)
        },
    )
}
