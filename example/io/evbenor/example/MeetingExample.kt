/*
 * Drives one meeting through the client under Robolectric, as an app's activity would, and waits
 * for it to end. The server and token come from system properties or, when these are absent, from
 * a locally started StubMeetingServer and a token issued by it. Each meeting-room callback starts
 * the next step: init completion joins, and joining prints the room and leaves. The finished
 * future is completed by whichever of init failure, join failure or leaving comes first, and the
 * test thread blocks on it.
 */
package io.evbenor.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteMeetingInfoV2
import io.evbenor.stubserver.StubMeetingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The library's example, as an app's activity would use it: create the client, listen, start with
 * a token, join, print the room, leave. Android is Robolectric here. Give -Dexample.baseUrl and
 * -Dexample.token, or neither to start a stand-in server and take a host token of its own.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MeetingExample {
    @Test
    fun run() {
        // The local server starts only when no base URL is given; otherwise ownServer stays null
        // and the stop at the end does nothing.
        val ownServer = if (System.getProperty("example.baseUrl") == null) StubMeetingServer().apply { start() } else null
        val baseUrl = System.getProperty("example.baseUrl") ?: ownServer!!.baseUrl
        // With a base URL given but no token, the token is requested from that given server, so it
        // must answer the same token endpoint.
        val token = System.getProperty("example.token") ?: issueToken(baseUrl)
        shadowOf(RuntimeEnvironment.getApplication() as Application)
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = CompletableFuture<Activity>()
        // In INSTRUMENTATION_TEST mode the main looper runs on its own thread, so the activity is
        // built there and handed back through a future that the next line waits on for up to 15
        // seconds.
        Handler(Looper.getMainLooper()).post { activity.complete(Robolectric.buildActivity(Activity::class.java).setup().get()) }

        val client = DyteMobileClient(activity.get(15, TimeUnit.SECONDS))
        val finished = CompletableFuture<Unit>()
        client.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantJoin(participant: DyteMeetingParticipant) = println("participant joined: ${participant.name}")
        })
        client.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingInitCompleted() {
                println("init completed: ${client.meta.meetingTitle}, I am ${client.localUser.name}")
                // joinRoom only queues the join on the client's thread; its outcome comes back as
                // onMeetingRoomJoined or onMeetingRoomJoinFailed.
                client.joinRoom()
            }

            override fun onMeetingInitFailed(exception: Exception) {
                println("init failed: $exception")
                finished.complete(Unit)
            }

            override fun onMeetingRoomJoined() {
                println("joined room ${client.meta.roomName}, started ${client.meta.meetingStartedTimestamp}")
                client.participants.joined.forEach { println("  ${it.name}: audio ${it.audioEnabled}, video ${it.videoEnabled}") }
                println("self: ${client.localUser.toMap()}")
                // Leaving ends in onMeetingRoomLeft, which completes finished.
                client.leaveRoom()
            }

            override fun onMeetingRoomJoinFailed(exception: Exception) {
                println("join failed: $exception")
                finished.complete(Unit)
            }

            override fun onMeetingRoomLeft() {
                println("left the room")
                finished.complete(Unit)
            }
        })
        client.init(DyteMeetingInfoV2(authToken = token, baseUrl = baseUrl))
        // Throws TimeoutException if no ending callback arrives within 60 seconds.
        finished.get(60, TimeUnit.SECONDS)
        ownServer?.stop()
    }

    private fun issueToken(baseUrl: String): String {
        val connection = URL("$baseUrl/v2/tokens").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("""{"name":"Example","roomName":"example","preset":"host"}""".toByteArray()) }
        // The token is the first "token" string value that the regex finds in the response body;
        // with no match, find returns null and the !! throws.
        return Regex("\"token\":\"([^\"]+)\"").find(connection.inputStream.bufferedReader().readText())!!.groupValues[1]
    }
}
