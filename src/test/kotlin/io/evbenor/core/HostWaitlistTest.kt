/*
 * Checks host controls and the waiting room with clients on the host, participant and waiting
 * presets. A host mutes, pins and kicks peers, and each affected client's recorder must log the
 * result. A participant calling the host and waitlist controllers directly is refused on every
 * call. Waiting peers are admitted, rejected or leave, and the host's waitlist follows each
 * change.
 */
package io.evbenor.core

import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.WaitListStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HostWaitlistTest : MeetingTest() {
    /**
     * first throws NoSuchElementException when no joined participant has that name.
     */
    private fun DyteMobileClient.peer(name: String): DyteMeetingParticipant = participants.joined.first { it.name == name }

    /** A client of the waiting preset that asked to join and now waits. */
    private fun waitingClient(name: String, room: String): Pair<DyteMobileClient, Recorder> {
        val (client, events) = newClient()
        client.init(info(token(name, room, "waiting")))
        events.await("initCompleted")
        client.joinRoom()
        // Returns only once the client itself is WAITING; the host learns of it through its own
        // "waiting" event.
        events.await("waitStatus WAITING")
        return client to events
    }

    @Test
    fun hostControlsActOnThePeers() {
        val (host, hostEvents) = joinedClient("Hal", "controls", "host")
        val (gus, gusEvents) = joinedClient("Gus", "controls", "participant")
        val (ivy, ivyEvents) = joinedClient("Ivy", "controls", "participant")
        hostEvents.await("join Ivy")
        gus.localUser.enableAudio()
        gus.localUser.enableVideo()
        hostEvents.await("audio Gus true")
        // Gus turns his media on first so that the host's disable calls have something to switch
        // off.
        gusEvents.await("selfVideo true")

        // Disabling a peer at the host turns off that peer's own audio, seen as selfAudio false at
        // Gus and as audio Gus false at the host.
        host.peer("Gus").disableAudio()
        gusEvents.await("selfAudio false")
        hostEvents.await("audio Gus false")
        host.peer("Gus").disableVideo()
        gusEvents.await("selfVideo false")

        ivy.localUser.enableAudio()
        ivyEvents.await("selfAudio true")
        // Muting all is checked at Ivy, whose audio and then video are switched on just before
        // each call.
        host.participants.muteAllAudio(true)
        ivyEvents.await("selfAudio false")
        ivy.localUser.enableVideo()
        ivyEvents.await("selfVideo true")
        host.participants.muteAllVideo()
        ivyEvents.await("selfVideo false")

        host.peer("Ivy").pin()
        // The pin is announced to every client, the pinned one included.
        listOf(hostEvents, gusEvents, ivyEvents).forEach { it.await("pinned Ivy") }
        assertTrue(gus.peer("Ivy").isPinned())
        host.peer("Ivy").unpin()
        listOf(hostEvents, gusEvents, ivyEvents).forEach { it.await("unpinned Ivy") }
        assertEquals(null, host.participants.pinned)

        host.peer("Ivy").kick()
        ivyEvents.await("kicked")
        // A kicked client also has its socket disconnected.
        ivyEvents.await("state disconnect")
        gusEvents.await("leave Ivy")
        host.participants.kickAll()
        gusEvents.await("kicked")
        hostEvents.await("leave Gus")
        // kickAll removes every other peer while the host stays, leaving only Hal.
        assertEquals(listOf("Hal"), host.participants.joined.map { it.name })
    }

    @Test
    fun withoutHostPermissionsEveryControlIsRefused() {
        val (guest, _) = joinedClient("Pat", "refused", "participant")
        val other = guest.localUser
        val hostController = guest.container.hostController
        val waitlistController = guest.container.waitlistController
        // Suspend lambdas, each run under runBlocking inside assertThrows so that the exception
        // leaves the coroutine and reaches the assertion. The guest targets its own user, and only
        // the refusal is checked.
        val calls: List<suspend () -> Unit> = listOf(
            { hostController.muteAudio(other) }, { hostController.muteVideo(other) },
            { hostController.muteAllAudio(true) }, { hostController.muteAllVideo() },
            { hostController.kick(other.id) }, { hostController.kickAll() },
            { hostController.pinParticipant(other) }, { hostController.unpinParticipant() },
            { waitlistController.acceptWaitlistedRequest(other) }, { waitlistController.rejectWaitlistedRequest(other) },
            { waitlistController.acceptAllWaitingRequests() },
        )
        calls.forEach { call -> assertThrows(UnsupportedOperationException::class.java) { runBlocking { call() } } }
    }

    @Test
    fun hostAdmitsAWaitingPeer() {
        val (host, hostEvents) = joinedClient("Uma", "admit", "host")
        val (wes, wesEvents) = waitingClient("Wes", "admit")
        hostEvents.await("waiting Wes")
        val waiting = host.participants.waitlisted.single()
        assertEquals("Wes", waiting.name)

        waiting.acceptWaitListedRequest()
        wesEvents.await("waitStatus ACCEPTED")
        wesEvents.await("joined")
        // Both sides confirm the admission: the waiter sees ACCEPTED and then joins, and the host
        // logs both the acceptance and the new peer.
        hostEvents.await("accepted Wes")
        hostEvents.await("join Wes")
        assertTrue(host.participants.waitlisted.isEmpty())
        assertTrue(wes.participants.joined.any { it.name == "Uma" })
    }

    @Test
    fun hostJoiningLaterSeesTheWaitlistAndAcceptsAll() {
        val (_, ameEvents) = waitingClient("Ame", "all")
        val (_, boEvents) = waitingClient("Bo", "all")
        val (host, hostEvents) = joinedClient("Cy", "all", "host")
        // Both waiters are already listed when the host's join returns; a set is compared because
        // their order is not checked.
        assertEquals(setOf("Ame", "Bo"), host.participants.waitlisted.map { it.name }.toSet())

        host.participants.acceptAllWaitingRequests()
        listOf(ameEvents, boEvents).forEach { it.await("joined") }
        hostEvents.await("join Ame")
        hostEvents.await("join Bo")
        assertTrue(host.participants.waitlisted.isEmpty())
    }

    @Test
    fun rejectedAndLeavingPeersLeaveTheList() {
        val (host, hostEvents) = joinedClient("Dan", "reject", "host")
        val (flo, floEvents) = waitingClient("Flo", "reject")
        val (gia, _) = waitingClient("Gia", "reject")
        // Gia is the later of the two waiters, and her arrival is awaited before Flo is looked up
        // in the list.
        hostEvents.await("waiting Gia")

        host.participants.waitlisted.first { it.name == "Flo" }.rejectWaitListedRequest()
        floEvents.await("waitStatus REJECTED")
        hostEvents.await("rejected Flo")
        assertEquals(WaitListStatus.REJECTED, flo.localUser.getWaitListStatus())
        // A rejected waiter never logs joined.
        assertFalse(floEvents.log.contains("joined"))

        gia.leaveRoom({}, { null })
        // A waiter who leaves shows at the host as closed, and the list becomes empty.
        hostEvents.await("closed Gia")
        assertTrue(host.participants.waitlisted.isEmpty())
    }
}
