/*
 * Follows a client from init through joining, leaving and release. Each test creates clients with
 * newClient and blocks on logged event labels or on CountDownLatch callbacks with a 15 second
 * limit. The failure paths cover a token that was never issued and a second join with a token that
 * is already in the room. They also cover a waiting-room preset that stops the join before media
 * transports exist.
 */
package io.evbenor.core

import io.evbenor.core.controllers.RoomNodeController
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.WaitListStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ClientStartTest : MeetingTest() {
    @Test
    fun initAndJoinTheRoom() {
        val (client, events) = newClient()
        client.init(info(token("Ann", "start", "host")))
        events.await("initCompleted")
        // The socket connect is already logged when initCompleted arrives, so the connection opens
        // during init.
        assertTrue(events.log.contains("state connect"))
        assertEquals("Ann", client.localUser.name)
        assertEquals("Room start", client.meta.meetingTitle)
        assertTrue(client.localUser.permissions.host.canKickParticipant)

        client.joinRoom()
        events.await("joined")
        assertTrue(client.localUser.roomJoined)
        events.await("state ping")
        events.await("state pong")
        assertTrue(client.meta.meetingStartedTimestamp.isNotEmpty())
        assertTrue(client.participants.joined.any { it.id == client.localUser.id })
    }

    @Test
    fun initByRoomNameWithCallbacks() {
        val (client, _) = newClient()
        // The latch holds two counts: the init success callback takes the first and the join
        // success callback the second. The await below waits for 1, so joinRoom starts only after
        // init has finished.
        val done = CountDownLatch(2)
        val meetingInfo = DyteMeetingInfo(roomName = "named", authToken = token("Bob", "named", "participant"), baseUrl = server.baseUrl)
        server.refuseNext("/v2/ice-servers") // down at the start: the join fetches them itself
        client.init(meetingInfo, { done.countDown() }, {})
        await("init callback") { done.count == 1L }
        assertEquals("named", client.meta.roomName)
        // A failure would leave the latch at 1, and the await below would then return false.
        client.joinRoom({ done.countDown() }, { null })
        assertTrue(done.await(15, TimeUnit.SECONDS))
    }

    @Test
    fun unknownTokenFailsInit() {
        val (client, events) = newClient()
        val failed = CountDownLatch(1)
        client.init(info("not.a-token.issued"), {}, { failed.countDown() })
        assertTrue(failed.await(15, TimeUnit.SECONDS))
        assertTrue(events.log.contains("initFailed"))
    }

    @Test
    fun refusedJoinIsReported() {
        // Both clients share one token, and the second join is made while the first client is
        // still in the room.
        val sameToken = token("Fay", "twice", "participant")
        val (first, firstEvents) = newClient()
        first.init(info(sameToken))
        firstEvents.await("initCompleted")
        first.joinRoom()
        firstEvents.await("joined")

        val (second, events) = newClient()
        second.init(info(sameToken))
        events.await("initCompleted")
        val failed = CountDownLatch(1)
        second.joinRoom({ null }, { failed.countDown() })
        assertTrue(failed.await(15, TimeUnit.SECONDS))
        assertTrue(events.log.contains("joinFailed"))
        assertFalse(second.localUser.roomJoined)
    }

    @Test
    fun waitingRoomStopsTheJoin() {
        val (client, events) = newClient()
        client.init(info(token("Cid", "waits", "waiting")))
        events.await("initCompleted")
        client.joinRoom()
        events.await("waitStatus WAITING")
        assertEquals(WaitListStatus.WAITING, client.localUser.getWaitListStatus())
        assertFalse(events.log.contains("joined"))
        val roomNode = client.container.roomNodeController as RoomNodeController
        // The join stopped at the waitlist, so this lateinit property is never initialised and
        // reading it throws.
        assertThrows(UninitializedPropertyAccessException::class.java) { roomNode.webRtcCreateTransportModelConsumer }
    }

    @Test
    fun leaveAndReleaseTakeTheClientDown() {
        val (host, hostEvents) = joinedClient("Dee", "leave", "host")
        val (guest, guestEvents) = joinedClient("Eve", "leave", "participant")
        hostEvents.await("join Eve")

        val removed = object : DyteMeetingRoomEventsListener {
            // Fails the test if it is still called, after its removal, when the guest leaves.
            override fun onMeetingRoomLeft() = throw AssertionError("removed listener was called")
        }
        guest.addMeetingRoomEventsListener(removed)
        guest.removeMeetingRoomEventsListener(removed)
        val left = CountDownLatch(1)
        guest.leaveRoom({ left.countDown() }, { null })
        assertTrue(left.await(15, TimeUnit.SECONDS))
        guestEvents.await("left")
        // Leaving also closes the socket, which is logged after "left".
        guestEvents.await("state disconnect")
        hostEvents.await("leave Eve")
        assertFalse(host.participants.joined.any { it.name == "Eve" })

        host.release()
        // release empties the event controller's meeting-room listeners; the wait polls until that
        // has happened.
        await("release") { host.container.eventController.meetingRoomListeners.isEmpty() }
    }
}
