/*
 * loadPolls and onNewPoll are the inputs behind polls, while vote and create are user actions;
 * every method here suspends except onNewPoll.
 */
package io.evbenor.core.controllers

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll

interface IPollController {

    val polls: List<DytePollMessage>

    suspend fun loadPolls()
    fun onNewPoll(websocketPoll: WebSocketPoll)
    suspend fun vote(dytePollMessage: DytePollMessage, dytePollOption: DytePollOption)
    suspend fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean)
}
