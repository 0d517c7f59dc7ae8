/*
 * Declares webinar stage handling: joinStage, leaveStage and the viewer and presenter request
 * flows are suspending actions, while the on-prefixed methods are event inputs. isPresenting
 * exposes whether presenting is active.
 */
package io.evbenor.core.controllers

interface IWebinarController {
    suspend fun joinStage()
    suspend fun leaveStage()

    // viewer side
    fun onRequestedToPresent(requestType: String)

    // viewer side
    suspend fun acceptRequestToPresent()
    suspend fun rejectRequestToPresent()

    // Prez side
    fun onRequestToPresentPeerAdded(requestToPresentParticipant: RequestToPresentParticipant)
    suspend fun acceptRequest(id :String)
    suspend fun acceptAllRequest()
    suspend fun rejectRequest(id :String)
    suspend fun rejectAllRequest()

    val isPresenting: Boolean

    // Events
    fun onPeerAddedToStage(peerId : String)
    fun onPeerRejectedToStage(peerId : String)
    fun onStoppedPresenting()
}
