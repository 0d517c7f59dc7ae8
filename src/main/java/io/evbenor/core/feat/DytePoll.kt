/*
 * Poll data classes, plus DytePoll. DytePoll reads the polls as a copy from the polls controller
 * and queues create and vote on its own single-thread scope. Those calls start in the order made
 * and return before the controller acts.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.IControllerContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

data class DytePollVote(val id: String, val name: String)

data class DytePollOption(val text: String, val votes: List<DytePollVote>, val count: Int)

data class DytePollMessage(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>,
)

/**
 * The meeting's polls: creating one and voting. The calls are queued and return at once.
 */
class DytePoll internal constructor(private val controllerContainer: IControllerContainer) {
    private val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DytePoll"))

    /**
     * Each read builds a fresh copy, so a list a caller holds will not show later polls or votes.
     */
    val polls: List<DytePollMessage>
        get() = controllerContainer.pollsController.polls.toList()

    fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean) {
        serialScope.launch { controllerContainer.pollsController.create(question, options, anonymous, hideVotes) }
    }

    /**
     * The whole poll and option objects are handed to the controller unchanged.
     */
    fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        serialScope.launch { controllerContainer.pollsController.vote(pollMessage, pollOption) }
    }
}
