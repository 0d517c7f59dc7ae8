/*
 * Checks polls, plugins, webinar stage requests, recording state and room meta with several
 * clients per room. Poll and plugin changes made by one client are awaited on the other clients'
 * recorders. server.pushPolls injects a batch to show how it merges with the polls a client
 * already holds. Plugin pages are driven through Robolectric shadows: the bridge object registered
 * on the WebView is invoked by reflection, and the loaded URL and evaluated JavaScript are read
 * back.
 */
package io.evbenor.core

import android.app.Activity
import android.webkit.WebView
import io.evbenor.core.controllers.WebinarController
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DyteRecordingState.IDLE
import io.evbenor.core.feat.DyteRecordingState.RECORDING
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPoll
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeaturesTest : MeetingTest() {
    /**
     * Reads the pending stage requests by casting to WebinarController; any other controller type
     * would throw ClassCastException.
     */
    private val DyteMobileClient.stageRequests
        get() = (container.webinarController as WebinarController).requestsToPresent

    /** Calls the plugin page's JavaScript bridge as the page would. */
    private fun bridge(view: WebView, method: String, vararg args: String) {
        val bridge = shadowOf(view).getJavascriptInterface("PluginBridge")
        // Picks the first method with that name, whatever its parameters. invoke then needs
        // exactly as many String arguments as the method declares, so requestFile is called with
        // none.
        bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    @Test
    fun pollsAreCreatedVotedAndPushed() {
        val (ann, annEvents) = joinedClient("Ann", "polls", "host")
        val (bob, bobEvents) = joinedClient("Bob", "polls", "participant")
        ann.polls.create("Lunch?", listOf("Yes", "No"), anonymous = false, hideVotes = false)
        bobEvents.await("newPoll Lunch?")
        val poll = bob.polls.polls.single()
        bob.polls.vote(poll, DytePollOption("Maybe", emptyList(), 0)) // refused; the valid vote below still goes out
        bob.polls.vote(poll, poll.options[0])
        // Bob's valid vote brings the count to 1, and with anonymous false Ann also sees Bob's
        // name among the votes.
        await("vote") { ann.polls.polls.single().options[0].count == 1 }
        assertEquals(listOf("Bob"), ann.polls.polls.single().options[0].votes.map { it.name })
        // The vote updates the poll at Ann without announcing it as new again.
        assertEquals(1, annEvents.log.count { it == "newPoll Lunch?" })

        val (cid, cidEvents) = joinedClient("Cid", "polls", "participant")
        // Cid, who joins after the vote, receives the one poll in a batch with its count already
        // at 1.
        cidEvents.await("polls 1")
        assertEquals(1, cid.polls.polls.single().options[0].count)

        // a batch replaces the polls held and adds the new ones
        val options = listOf(WebSocketPollOption("Yes", count = 2), WebSocketPollOption("No"))
        // Worked case: Lunch keeps its id and brings a Yes count of 2, while Dinner is new. Cid
        // ends with first-option counts [2, 2], and only Dinner is announced.
        server.pushPolls("polls", listOf(WebSocketPoll(poll.id, "Lunch?", options), WebSocketPoll("dinner", "Dinner?", options)))
        cidEvents.await("newPoll Dinner?")
        assertEquals(listOf(2, 2), cid.polls.polls.map { it.options[0].count })
        assertEquals(0, cidEvents.log.count { it == "newPoll Lunch?" })
    }

    @Test
    fun pluginsActivateRelayAndDeactivate() {
        val (ann, _) = joinedClient("Ann", "plugins", "host")
        val (bob, bobEvents) = joinedClient("Bob", "plugins", "participant")
        await("plugin list") { ann.plugins.all.size == 2 }
        val board = ann.plugins.all.first { it.id == "whiteboard" }
        board.activate()
        bobEvents.await("pluginOn whiteboard")
        assertEquals(listOf("whiteboard"), bob.plugins.active.map { it.id })
        val (cid, cidEvents) = joinedClient("Cid", "plugins", "participant")
        // Cid joins after activation and already lists the plugin, without awaiting a pluginOn
        // event.
        assertEquals(listOf("whiteboard"), cid.plugins.active.map { it.id })

        // The views are built inside onMain because Android requires a WebView to be created on
        // the UI thread.
        val annView = onMain { board.getPluginView() }
        val bobBoard = bob.plugins.active.single()
        // shown on its activity, as an app would, so that posts to the view run
        val bobActivity = bob.container.platformUtilsProvider.platformUtils.getActivity() as Activity
        val bobView = onMain { bobBoard.getPluginView().also { bobActivity.setContentView(it) } }
        assertEquals(bobBoard.baseURL, shadowOf(bobView).lastLoadedUrl)
        // Worked relay: Ann's page sends a pluginEvent with payload.data {stroke:1}. Bob receives
        // type pluginEvent with the plugin id added and the data lifted out of payload.
        bridge(annView, "postMessage", """{"type":"pluginEvent","payload":{"data":{"stroke":1}}}""")
        bobEvents.await("""pluginMessage {"type":"pluginEvent","id":"whiteboard","data":{"stroke":1}}""")
        // The relayed data is then handed to Bob's page through evaluateJavascript.
        await("page got it") { shadowOf(bobView).lastEvaluatedJavascript?.contains("""{"stroke":1}""") == true }
        bridge(bobView, "requestFile")
        bobEvents.await("pluginFile whiteboard")

        board.deactivate()
        cidEvents.await("pluginOff whiteboard")
        assertEquals(emptyList<Any>(), cid.plugins.active)
    }

    @Test
    fun viewerJoinsAndLeavesTheStage() {
        val (host, _) = joinedClient("Hal", "stage", "host", "WEBINAR")
        val (viewer, viewerEvents) = joinedClient("Val", "stage", "webinar_viewer", "WEBINAR")
        viewer.webinar.requestToJoinStage()
        await("request") { host.stageRequests.any { it.id == viewer.localUser.id && it.name == "Val" } }
        host.webinar.acceptRequest(viewer.localUser.id)
        viewerEvents.await("presentRequest")
        // Acceptance at the host only invites the viewer, who must still accept before presenting.
        viewer.webinar.acceptRequestToPresent()
        await("on stage") { viewer.webinar.isPresenting && host.stageRequests.isEmpty() }
        viewer.webinar.leaveStage()
        viewerEvents.await("stoppedPresenting")
        assertFalse(viewer.webinar.isPresenting)
    }

    @Test
    fun hostRejectsOrAcceptsAllPendingRequests() {
        val (host, _) = joinedClient("Hal", "stage-all", "host", "WEBINAR")
        // Each element is a (client, recorder) pair.
        val (vic, viv) = listOf("Vic", "Viv").map { joinedClient(it, "stage-all", "webinar_viewer", "WEBINAR") }
        fun requestBoth() {
            listOf(vic, viv).forEach { it.first.webinar.requestToJoinStage() }
            await("requests") { host.stageRequests.size == 2 }
        }
        requestBoth()
        host.webinar.rejectAllRequest()
        await("all rejected") { host.stageRequests.isEmpty() }

        requestBoth()
        host.webinar.acceptAllRequest()
        listOf(vic, viv).forEach { it.second.await("presentRequest") }
        vic.first.webinar.acceptRequestToPresent()
        // Viv's declining logs stoppedPresenting and keeps her off stage, while Vic goes on stage.
        viv.first.webinar.rejectRequestToPresent()
        viv.second.await("stoppedPresenting")
        await("Vic on stage") { vic.first.webinar.isPresenting }
        assertFalse(viv.first.webinar.isPresenting)
    }

    @Test
    fun recordingFollowsRecorderPeers() {
        val (host, hostEvents) = joinedClient("Hal", "rec", "host")
        val (recorder, _) = joinedClient("Rec", "rec", "recorder")
        // Here the host's state turns to RECORDING once the recorder preset has joined.
        hostEvents.await("recordingStarted")
        assertEquals(RECORDING, host.recording.recordingState)
        val (late, lateEvents) = joinedClient("Lee", "rec", "participant")
        // Lee joins while recording is under way and reads RECORDING at once, without a
        // recordingStarted event being awaited.
        assertEquals(RECORDING, late.recording.recordingState)

        recorder.leaveRoom()
        hostEvents.await("recordingStopped")
        lateEvents.await("recordingStopped")
        assertEquals(IDLE, host.recording.recordingState)
        // Exactly one start event is logged despite the later joins.
        assertEquals(1, hostEvents.log.count { it == "recordingStarted" })
    }

    @Test
    fun metaDescribesTheRoom() {
        val (first, _) = joinedClient("Ann", "meta", "host", "WEBINAR")
        val (second, events) = joinedClient("Bob", "meta", "participant")
        events.await("meta")
        assertEquals("Room meta", second.meta.meetingTitle)
        assertEquals("meta", second.meta.roomName)
        // Bob joined without a room type yet reports WEBINAR, the type Ann joined with, and both
        // clients see the same start time.
        assertEquals("WEBINAR", second.meta.roomType)
        assertEquals(first.meta.meetingStartedTimestamp, second.meta.meetingStartedTimestamp)
    }
}
