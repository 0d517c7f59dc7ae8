/*
 * Gives each test class a local meeting server and helpers that build real clients against it. The
 * server is started before a class's first test and stopped after its last. token asks the server
 * over HTTP for an auth token, info points a client's meeting info at it, and newClient grants
 * permissions, builds an activity and attaches a Recorder. joinedClient chains init, join and the
 * jobs the join leaves running, so a test can start from a client already in the room. Tests then
 * wait on text lines in a Recorder's log, or on any condition through await, and hand view work to
 * the main looper with onMain.
 */
package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.app.Application
import io.evbenor.core.controllers.ControllerContainer
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.listeners.*
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.WaitListStatus
import io.evbenor.stubserver.StubMeetingServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import android.os.Handler
import android.os.Looper

/**
 * Runs clients against one stand-in meeting server per test class. The main looper runs on its own
 * thread, so the test thread can wait on what the clients do.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
abstract class MeetingTest {
    /**
     * The companion is one object for every subclass, so server holds whichever instance the
     * running test class started, and all tests of that class share it.
     */
    companion object {
        lateinit var server: StubMeetingServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubMeetingServer().apply { start() }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
        }
    }

    /** Issues a token of the stand-in server. */
    fun token(name: String, room: String, preset: String, roomType: String = "GROUP_CALL", maxVideoCount: Int = 6): String {
        // Values go into the JSON without escaping, so names, rooms, presets and room types must
        // hold no quote or backslash. For example, token("Ann", "peers", "host") sends
        // {"name":"Ann","roomName":"peers","preset":"host","roomType":"GROUP_CALL","maxVideoCount":6}.
        val body = """{"name":"$name","roomName":"$room","preset":"$preset","roomType":"$roomType","maxVideoCount":$maxVideoCount}"""
        val connection = URL("${server.baseUrl}/v2/tokens").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading the input stream sends the request. An error status makes HttpURLConnection
        // throw here, which fails the calling test.
        val answer = connection.inputStream.bufferedReader().readText()
        // The answer must be a JSON object with a "token" key; without it getValue throws.
        return Json.parseToJsonElement(answer).jsonObject.getValue("token").jsonPrimitive.content
    }

    /**
     * Passing any permissions replaces the default pair, so
     * newClient(Manifest.permission.RECORD_AUDIO) gives a client without camera permission.
     */
    fun newClient(vararg permissions: String = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)): Pair<DyteMobileClient, Recorder> {
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(*permissions)
        // Activity lifecycle calls must run on the main looper, which has its own thread in this
        // looper mode, so the activity is built there and handed back.
        val activity = onMain { Robolectric.buildActivity(Activity::class.java).setup().get() }
        val client = DyteMobileClient(activity)
        val recorder = Recorder()
        // The recorder is attached before init is called, so initCompleted and every later event
        // reach the log.
        recorder.addTo(client)
        return client to recorder
    }

    fun info(token: String, audio: Boolean = true, video: Boolean = true) =
        DyteMeetingInfoV2(authToken = token, enableAudio = audio, enableVideo = video, baseUrl = server.baseUrl)

    /** A client that has started and joined the room. */
    fun joinedClient(name: String, room: String, preset: String, roomType: String = "GROUP_CALL", maxVideoCount: Int = 6): Pair<DyteMobileClient, Recorder> {
        val (client, recorder) = newClient()
        // init must report initCompleted before joinRoom is called. Each step blocks the test
        // thread until its line shows up and fails after 15 seconds.
        client.init(info(token(name, room, preset, roomType, maxVideoCount)))
        recorder.await("initCompleted")
        client.joinRoom()
        recorder.await("joined")
        // The join goes on after the joined event (polls, chat, page 0): wait for all of it.
        runBlocking { client.clientScope.coroutineContext.job.children.toList().forEach { it.join() } }
        return client to recorder
    }

    /** Runs [block] on the main looper's thread and gives its result. */
    fun <T> onMain(block: () -> T): T {
        val result = CompletableFuture<T>()
        // If block throws, complete is never called and the test thread waits the whole 15 seconds
        // before get throws TimeoutException. Calling onMain from the main thread itself blocks
        // the looper the same way.
        Handler(Looper.getMainLooper()).post { result.complete(block()) }
        return result.get(15, TimeUnit.SECONDS)
    }

    fun await(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // The condition is checked before the clock, so a condition already true returns at once
        // without sleeping. Otherwise it is polled every 20 ms on the calling thread, and fail
        // throws AssertionError once the deadline has passed.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Lets tests reach the client's internal controllers, such as the socket, media and platform
     * ones, outside its public API.
     */
    internal val DyteMobileClient.container: ControllerContainer
        get() = controller.controllerContainer

    /**
     * Every client listener, writing one line per event into [log].
     */
    inner class Recorder : DyteMeetingRoomEventsListener, DyteSelfEventsListener, DyteParticipantEventsListener,
        DyteCameraEventsListener, DyteMicrophoneEventsListener, DytePluginEventsListener, DyteLiveStreamEventsListener,
        DyteWaitlistEventsListener, DyteChatEventsListener, DyteRecordingEventsListener, DytePollEventsListener,
        DyteDataUpdateListener {
        /**
         * Listeners are called from the client's threads while the test thread reads the log, so a
         * copy-on-write list lets await read a consistent snapshot without locking.
         */
        val log = CopyOnWriteArrayList<String>()

        /**
         * Every listener kind must be added here. An event whose listener is missing never shows
         * up in the log, and its await times out.
         */
        fun addTo(client: DyteMobileClient) {
            client.addMeetingRoomEventsListener(this)
            client.addSelfEventsListener(this)
            client.addParticipantEventsListener(this)
            client.addCameraEventsListener(this)
            client.addMicrophoneEventsListener(this)
            client.addPluginEventsListener(this)
            client.addLiveStreamEventsListener(this)
            client.addWaitlistEventsListener(this)
            client.addChatEventsListener(this)
            client.addRecordingEventsListener(this)
            client.addPollEventsListener(this)
            client.addDataUpdateListener(this)
        }

        /**
         * Inside the inner class, this call with a trailing lambda resolves to MeetingTest.await,
         * labelled with the line itself. It matches an exact line anywhere in the log, so an event
         * logged before the call counts. Waiting for a repeat of the same event needs a count
         * instead.
         */
        fun await(line: String) = await(line) { log.contains(line) }

        private fun add(line: String) {
            log.add(line)
        }

        override fun onMeetingInitCompleted() = add("initCompleted")
        override fun onMeetingInitFailed(exception: Exception) = add("initFailed")
        override fun onMeetingRoomJoined() = add("joined")
        override fun onMeetingRoomJoinFailed(exception: Exception) = add("joinFailed")
        override fun onMeetingRoomLeft() = add("left")
        /**
         * isReconnected is dropped, so a first connect and a reconnect give the same line.
         */
        override fun onMeetingStateChanged(state: String, isReconnected: Boolean) = add("state $state")
        /**
         * The one-argument audio and video updates are the local user's and log as selfAudio and
         * selfVideo. The overloads taking a participant log under that participant's name, and
         * tests tell the two apart by this prefix.
         */
        override fun onAudioUpdate(audioEnabled: Boolean) = add("selfAudio $audioEnabled")
        override fun onVideoUpdate(videoEnabled: Boolean) = add("selfVideo $videoEnabled")
        /**
         * Both onUpdate overloads log a fixed word and no content: selfUpdate for the local user
         * and participantsUpdate for the room's participants.
         */
        override fun onUpdate(participant: DyteSelfParticipant) = add("selfUpdate")
        override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) = add("waitStatus $waitListStatus")
        override fun onRemovedFromMeeting() = add("kicked")
        override fun onWebinarPresentRequest() = add("presentRequest")
        override fun onStoppedPresenting() = add("stoppedPresenting")
        /**
         * Lines carry the participant's name, not an id, so two participants with the same name
         * give identical lines.
         */
        override fun onParticipantJoin(participant: DyteMeetingParticipant) = add("join ${participant.name}")
        override fun onParticipantLeave(participant: DyteMeetingParticipant) = add("leave ${participant.name}")
        override fun onAudioUpdate(audioEnabled: Boolean, participant: DyteMeetingParticipant) =
            add("audio ${participant.name} $audioEnabled")
        override fun onVideoUpdate(videoEnabled: Boolean, participant: DyteMeetingParticipant) =
            add("video ${participant.name} $videoEnabled")
        override fun onParticipantPinned(participant: DyteMeetingParticipant) = add("pinned ${participant.name}")
        override fun onParticipantUnpinned(participant: DyteMeetingParticipant) = add("unpinned ${participant.name}")
        override fun onActiveSpeakerChanged(participant: DyteMeetingParticipant) = add("speaker ${participant.name}")
        override fun onNoActiveSpeaker() = add("noSpeaker")
        override fun onScreenShareStarted(participant: DyteMeetingParticipant) = add("screenShare ${participant.name}")
        override fun onScreenShareEnded(participant: DyteMeetingParticipant) = add("screenShareEnded ${participant.name}")
        override fun onUpdate(participants: DyteRoomParticipants) = add("participantsUpdate")
        override fun onCameraClosed() = add("cameraClosed")
        override fun onAudioDevicesUpdated() = add("audioDevices")
        override fun onPluginActivated(plugin: DytePlugin) = add("pluginOn ${plugin.id}")
        override fun onPluginDeactivated(plugin: DytePlugin) = add("pluginOff ${plugin.id}")
        override fun onPluginMessage(message: JsonObject) = add("pluginMessage $message")
        override fun onPluginFileRequest(plugin: DytePlugin) = add("pluginFile ${plugin.id}")
        override fun onWaitListParticipantJoined(participant: DyteMeetingParticipant) = add("waiting ${participant.name}")
        override fun onWaitListParticipantAccepted(participant: DyteMeetingParticipant) = add("accepted ${participant.name}")
        override fun onWaitListParticipantRejected(participant: DyteMeetingParticipant) = add("rejected ${participant.name}")
        override fun onWaitListParticipantClosed(participant: DyteMeetingParticipant) = add("closed ${participant.name}")
        /**
         * Chat history and poll lists log only their size, so tests can check how many items came
         * but not which ones.
         */
        override fun onChatUpdates(messages: List<DyteChatMessage>) = add("chatHistory ${messages.size}")
        override fun onNewChatMessage(message: DyteChatMessage) = add("chat ${message.displayName}")
        override fun onMeetingRecordingStarted() = add("recordingStarted")
        override fun onMeetingRecordingEnded() = add("recordingStopped")
        override fun onNewPoll(poll: DytePollMessage) = add("newPoll ${poll.question}")
        override fun onPollUpdates(pollItems: List<DytePollMessage>) = add("polls ${pollItems.size}")
        override fun onMetaUpdate() = add("meta")
    }
}
