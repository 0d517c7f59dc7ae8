/*
 * Checks what listeners and views see as peers join, pin, toggle media, page the grid and share
 * screens. Each test uses its own room name on the class's shared server and starts several
 * clients, mostly through joinedClient. It then waits on lines in their Recorder logs and compares
 * their order or count. Device tests drive the platform through Robolectric shadows of
 * AudioManager and CameraManager. Media tests send raw socket events through the client's
 * controllers where the public API has no call for them.
 */
package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.media.*
import android.view.View
import io.evbenor.core.controllers.GridInfo
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteAudioDeviceType.*
import io.evbenor.core.models.DyteVideoDeviceType.*
import io.evbenor.core.platform.DyteAndroidPeerConnectionUtils
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType.*
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.webrtc.*
import java.util.concurrent.CopyOnWriteArrayList

class ParticipantsMediaTest : MeetingTest() {
    /**
     * first throws NoSuchElementException if no joined participant has that name, so call it only
     * after awaiting that peer's join line.
     */
    private fun DyteMobileClient.peer(name: String) = participants.joined.first { it.name == name }

    /**
     * Yields null while reading the active list throws, so await conditions keep polling instead
     * of failing.
     */
    private fun DyteMobileClient.active() = runCatching { participants.active.map { it.name } }.getOrNull()

    /**
     * matches needs the whole line to match, so selfUpdate and participant lines such as "audio
     * Bob true" are left out.
     */
    private fun Recorder.self() = log.filter { it.matches(Regex("self(Audio|Video) .*")) }

    /**
     * Sends the event straight over the socket, bypassing the client API, and returns the answer
     * text. The !! makes a missing answer throw.
     */
    private fun DyteMobileClient.send(type: OutboundMeetingEventType, payload: String) =
        runBlocking { container.socketController.sendMessage(type, Json.parseToJsonElement(payload))!! }

    /**
     * Holds when the first occurrence of first comes before the last occurrence of then. An absent
     * first gives -1 and an absent then gives an empty range, so both fail. With the log [unpinned
     * Bob, pinned Cid], 0 is in 0 until 1.
     */
    private fun Recorder.inOrder(first: String, then: String) = assertTrue(log.indexOf(first) in 0 until log.lastIndexOf(then))

    @Test
    fun speakerAndPinsReachListenersInOrder() {
        val (ann, annEvents) = joinedClient("Ann", "peers", "host")
        val (bob, _) = joinedClient("Bob", "peers", "participant")
        val (cid, _) = joinedClient("Cid", "peers", "participant")
        // Bob and Cid joined in that order, so once Ann has seen Cid she has seen everyone.
        annEvents.await("join Cid")
        val updates = CopyOnWriteArrayList<String>()
        ann.peer("Bob").apply {
            addParticipantUpdateListener(object : DyteParticipantUpdateListener {
                override fun onAudioUpdate(isEnabled: Boolean) { updates += "audio $isEnabled" }
                override fun onVideoUpdate(isEnabled: Boolean) { updates += "video $isEnabled" }
                override fun onPinned() { updates += "pinned" }
            })
            pin() // queued after the listener
        }
        annEvents.await("pinned Bob")
        bob.localUser.enableAudio()
        bob.localUser.enableVideo()
        // Turning Bob's audio on is expected to make him Ann's active speaker.
        annEvents.await("speaker Bob")
        // Bob's own participant listener must get exactly these three calls in this order: the pin
        // first, then audio and video as he enabled them.
        await("Bob's updates") { updates == listOf("pinned", "audio true", "video true") }

        ann.peer("Cid").pin()
        annEvents.await("pinned Cid")
        // Pinning a second peer first unpins the one already pinned.
        annEvents.inOrder("unpinned Bob", "pinned Cid")
        val (dan, danEvents) = joinedClient("Dan", "peers", "participant")
        // A client joining later learns the pin from the room's state but receives no pinned event
        // for it.
        assertEquals("Cid", dan.participants.pinned?.name)
        assertFalse(danEvents.log.any { it.startsWith("pinned") })
        cid.leaveRoom()
        annEvents.await("leave Cid")
        // When the pinned peer leaves, the unpin reaches listeners before the leave, and no one
        // stays pinned.
        annEvents.inOrder("unpinned Cid", "leave Cid")
        assertNull(ann.participants.pinned)
    }

    @Test
    fun gridPagesFollowSetPageAndSelectedPeers() {
        // maxVideoCount goes only into Ann's token; Bob, Cid and later Dan join with the default
        // of 6.
        val (ann, annEvents) = joinedClient("Ann", "grid", "host", maxVideoCount = 2)
        val (bob, _) = joinedClient("Bob", "grid", "participant")
        joinedClient("Cid", "grid", "participant")
        annEvents.await("join Cid")
        await("page 0") { ann.active() == listOf("Ann", "Bob") }
        assertEquals(GridInfo(3, 0, true, false), ann.participants.gridInfo)
        bob.localUser.enableVideo()
        annEvents.await("video Bob true")
        ann.participants.setPage(2)
        await("page 2") { ann.active() == listOf("Cid") }
        assertEquals(GridInfo(3, 2, false, true), ann.participants.gridInfo)
        // Bob's video is paused while he is off Ann's page, and resumed when he is back on it.
        annEvents.await("video Bob false")
        ann.participants.setPage(0)
        await("page 0 again") { ann.active() == listOf("Ann", "Bob") }
        // The first "video Bob true" was logged before paging, so a count of two means the resume
        // after returning to page 0.
        await("video resumed") { annEvents.log.count { it == "video Bob true" } == 2 }

        bob.leaveRoom()
        annEvents.await("leave Bob")
        // With Bob gone, only Ann and Cid remain, and they fit on one page.
        assertEquals(1, ann.participants.gridInfo.pageCount)
        val (dan, _) = joinedClient("Dan", "grid", "participant")
        // Dan takes the free slot, then the server's selection puts Cid in Dan's slot.
        await("selected peers") { ann.active() == listOf("Ann", "Cid") }
        dan.leaveRoom() // off Ann's page
        annEvents.await("leave Dan")
        assertEquals(GridInfo(1, 0, false, false), ann.participants.gridInfo)
    }

    @Test
    fun selfMediaBeforeAndAfterJoining() {
        val (ann, annEvents) = joinedClient("Ann", "self", "host")
        val (bob, bobEvents) = newClient()
        bob.init(info(token("Bob", "self", "participant")))
        bobEvents.await("initCompleted")
        val me = bob.localUser
        me.enableAudio()
        me.enableVideo()
        me.disableAudio()
        me.enableAudio()
        // Each toggle logs one self line in call order, even before joining.
        await("local state") { bobEvents.self() == listOf("selfAudio true", "selfVideo true", "selfAudio false", "selfAudio true") }
        // After the last enableAudio, the local WebRTC audio track, reached through the peer
        // connection utilities, is enabled.
        assertTrue((bob.container.platformUtilsProvider.peerConnectionUtils as DyteAndroidPeerConnectionUtils).audioTrack.enabled())
        me.disableAudio()
        // Five lines: the four above plus this mute, which is Bob's audio state when he joins.
        await("muted again") { bobEvents.self().size == 5 }
        bob.joinRoom()
        bobEvents.await("joined")
        annEvents.await("video Bob true")
        // Bob joined with video on and audio muted, and Ann sees both.
        assertFalse(ann.peer("Bob").audioEnabled)

        me.enableAudio()
        me.disableVideo()
        annEvents.await("audio Bob true")
        annEvents.await("video Bob false")
        // drop(5) skips the lines from before joining. After joining, each toggle must give
        // exactly one self line.
        await("server's answers") { bobEvents.self().drop(5) == listOf("selfAudio true", "selfVideo false") }
    }

    @Test
    fun presetAndPermissionsRefuseMedia() {
        // Cam holds only the microphone permission, so enabling video must log nothing while
        // enabling audio does.
        val (cam, camEvents) = newClient(Manifest.permission.RECORD_AUDIO)
        cam.init(info(token("Cam", "refused", "participant")))
        camEvents.await("initCompleted")
        assertFalse(cam.localUser.isCameraPermissionGranted())
        assertTrue(cam.localUser.isMicrophonePermissionGranted())
        cam.localUser.enableVideo()
        cam.localUser.enableAudio()
        camEvents.await("selfAudio true")

        val (viewer, viewerEvents) = newClient(Manifest.permission.RECORD_AUDIO)
        viewer.init(info(token("Vic", "refused", "webinar_viewer")))
        viewerEvents.await("initCompleted")
        viewer.localUser.enableAudio()
        viewer.localUser.setDisplayName("Vicky")
        // The selfUpdate line shows the rename was handled even under the viewer preset.
        viewerEvents.await("selfUpdate")
        assertEquals("Vicky", viewer.localUser.name)
        // Across both clients only Cam's audio line appears. Under the webinar_viewer preset,
        // Vic's enableAudio logs nothing, and Cam's enableVideo logged nothing either.
        assertEquals(listOf("selfAudio true"), camEvents.self() + viewerEvents.self())
    }

    @Test
    fun devicesComeFromAudioAndCameraManagers() {
        val (client, events) = newClient()
        client.init(info(token("Ann", "devices", "participant")))
        events.await("initCompleted")
        val activity = client.container.platformUtilsProvider.platformUtils.getActivity() as Activity
        // AudioDeviceInfoBuilder builds output devices of the given types, which the client is
        // expected to report as SPEAKER and WIRED.
        shadowOf(activity.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        val cameras = shadowOf(activity.getSystemService(CameraManager::class.java))
        // forEachIndexed makes the index the camera id, so "0" is the rear lens and "1" the front.
        listOf(LENS_FACING_BACK, LENS_FACING_FRONT).forEachIndexed { id, facing ->
            cameras.addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(LENS_FACING, facing) })
        }
        val me = client.localUser
        assertEquals(listOf(SPEAKER, WIRED), me.audioDevices.map { it.type })
        // The second argument tells the shadow to notify device callbacks, which the client
        // answers with onAudioDevicesUpdated.
        shadowOf(activity.getSystemService(AudioManager::class.java))
            .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true)
        events.await("audioDevices")
        // Index 1 is still the wired headset after Bluetooth was added.
        me.setAudioDevice(me.audioDevices[1])
        await("wired") { me.selectedAudioDevice.type == WIRED }
        assertEquals(listOf(REAR, FRONT), me.videoDevices.map { it.type })
        // The front camera is selected before any choice is made.
        assertEquals(FRONT, me.selectedVideoDevice.type)
        me.setVideoDevice(me.videoDevices[0])
        await("rear") { me.selectedVideoDevice.type == REAR }

        me.enableVideo()
        events.await("selfVideo true")
        // Removing camera "0", the rear one now in use, closes the camera and turns the local
        // video off.
        cameras.removeCamera("0")
        events.await("cameraClosed")
        events.await("selfVideo false")
    }

    @Test
    fun consumersAndScreenShareReachVideoViews() {
        val (bob, bobEvents) = joinedClient("Bob", "media", "participant")
        server.refuseNext(PRODUCE) // no producer is held after a refusal, so it is asked for again
        bob.localUser.enableVideo()
        bobEvents.await("selfVideo true")
        runBlocking { bob.container.mediaSoupController.produceVideoIfNeeded() }
        val (ann, annEvents) = joinedClient("Ann", "media", "host")
        annEvents.await("video Bob true")
        val seen = ann.peer("Bob")
        // Views are created and rendered on the main looper, and the renderer is the view's first
        // child.
        val view = onMain { seen.getVideoView()!!.also { it.renderVideo() } }
        val renderer = view.getChildAt(0) as SurfaceViewRenderer
        // While video is on, the renderer is a sink of the video track Ann receives for Bob.
        assertTrue((seen.videoTrack as VideoTrack).sinks.contains(renderer))
        assertEquals(View.VISIBLE, renderer.visibility)
        bob.localUser.disableVideo()
        annEvents.await("video Bob false")
        onMain { view.renderVideo() }
        // Rendering again after the video stopped hides the renderer rather than removing it.
        assertEquals(View.GONE, renderer.visibility)
        bob.localUser.enableVideo()
        await("video again") { annEvents.log.count { it == "video Bob true" } == 2 }
        // When the video comes back, the peer's existing video view is reused.
        assertEquals(view, onMain { seen.getVideoView() })

        // appData.screenShare marks this produce as a screen share rather than a camera feed.
        val share = """{"transportId":"t","kind":"video","rtpParameters":{},"appData":{"screenShare":true}}"""
        val answer = bob.send(PRODUCE, share)
        annEvents.await("screenShare Bob")
        val shareView = onMain { seen.getScreenShareVideoView().also { it.renderScreenShare() } }
        assertTrue((seen.screenShareTrack as VideoTrack).sinks.contains(shareView.getChildAt(0) as SurfaceViewRenderer))
        // The producer id is cut out of the answer text: what follows "id":" up to the next quote.
        // An answer {"id":"p7"} gives p7. Muting that producer ends the share.
        bob.send(MUTE_VIDEO, """{"producerId":"${answer.substringAfter("\"id\":\"").substringBefore('"')}"}""")
        annEvents.await("screenShareEnded Bob")
        // Ending the share leaves the camera view as the very same object.
        assertSame(view, onMain { seen.getVideoView() })
        onMain { shareView.renderScreenShare() }
        assertEquals(View.GONE, shareView.getChildAt(0).visibility)
        // A null eglContext shows the share renderer was released, not just hidden.
        assertNull((shareView.getChildAt(0) as SurfaceViewRenderer).eglContext)

        // Leaving releases the camera view and the view of a screen share still going on.
        bob.send(PRODUCE, share)
        // A count of two marks the second share, since the first share's line is still in the log.
        await("second share") { annEvents.log.count { it == "screenShare Bob" } == 2 }
        val secondShare = onMain { seen.getScreenShareVideoView() }
        ann.leaveRoom()
        annEvents.await("left")
        assertNull(renderer.eglContext)
        // Both renderers lose their EGL context once Ann leaves.
        assertNull((secondShare.getChildAt(0) as SurfaceViewRenderer).eglContext)
    }
}
