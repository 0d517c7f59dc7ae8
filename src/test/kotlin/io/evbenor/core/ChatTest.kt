/*
 * Runs two clients in one room and checks what arrives at the second. Ann's first message reaches
 * Bob as history, and her later text, file and image sends arrive as chat events. The file and
 * image links are downloaded and compared byte for byte. Messages also enter by a POST to /v2/chat
 * under Ann's token and by socket pushes from the test server. A last test checks which presets
 * and inputs make a send throw.
 */
package io.evbenor.core

import android.net.Uri
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class ChatTest : MeetingTest() {
    /**
     * createTempFile puts its random part between prefix and suffix, so name acts as the
     * extension. The content "minutes" writes 7 bytes, which is the size expected later.
     */
    private fun file(name: String, bytes: ByteArray) = File.createTempFile("chat", name).also { it.writeBytes(bytes) }

    /**
     * Fetches the whole resource at link so its bytes can be compared with the sent file.
     */
    private fun download(link: String) = URL(link).readBytes()

    /**
     * Ann, who has said "hello", and Bob, who joined later and has loaded it as history.
     */
    private fun chatters(room: String): Triple<DyteMobileClient, DyteMobileClient, Recorder> {
        val (ann, annEvents) = joinedClient("Ann", room, "participant")
        ann.chat.sendTextMessage("hello")
        // Bob joins only after Ann's send is confirmed, so "hello" reaches him as history and not
        // as a live chat event.
        annEvents.await("chat Ann")
        val (bob, bobEvents) = joinedClient("Bob", room, "participant")
        bobEvents.await("chatHistory 1")
        assertEquals("hello", (bob.chat.messages.single() as DyteTextMessage).message)
        return Triple(ann, bob, bobEvents)
    }

    @Test
    fun historyFilesAndImagesReachThePeer() {
        val (ann, bob, bobEvents) = chatters("chat")
        val doc = file(".txt", "minutes".toByteArray())
        val png = file(".png", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()))

        ann.chat.sendTextMessage("hi Bob")
        ann.chat.sendFileMessage(doc.path)
        ann.chat.sendFileMessage(Uri.fromFile(doc))
        ann.chat.sendImageMessage(png.path)
        ann.chat.sendImageMessage(Uri.fromFile(png))
        // Counts only live events: the history message did not log "chat Ann" at Bob, so five
        // sends give five.
        await("5 messages at Bob") { bobEvents.log.count { it == "chat Ann" } == 5 }

        val messages = bob.chat.messages
        assertTrue(messages.all { it.userId == ann.localUser.userId })
        assertEquals(listOf("hello", "hi Bob"), messages.filterIsInstance<DyteTextMessage>().map { it.message })
        val files = messages.filterIsInstance<DyteFileMessage>()
        // Path and Uri sends of the same file both keep its name.
        assertEquals(listOf(doc.name, doc.name), files.map { it.name })
        files.forEach {
            assertEquals(7L, it.size)
            assertArrayEquals(doc.readBytes(), download(it.link))
        }
        val images = messages.filterIsInstance<DyteImageMessage>()
        assertEquals(2, images.size)
        images.forEach { assertArrayEquals(png.readBytes(), download(it.link)) }
    }

    @Test
    fun roomSocketChatPushesReachTheChat() {
        val (ann, bob, bobEvents) = chatters("pushes")
        // Worked count for the await below: one message here, two in the next batch and one of the
        // two pushed give four, since "gone" is dropped.
        postChat(ann, """[{"type":0,"message":"one"}]""")
        postChat(ann, """[{"type":0,"message":"two"},{"type":2,"name":"a.txt","link":"${server.baseUrl}/a","size":3}]""")
        // A sender who is not in the room is skipped, and the rest of the batch still arrives.
        val time = System.currentTimeMillis()
        server.pushChat("pushes", listOf("gone", ann.localUser.userId).map { WebSocketChatMessage(it, "Ann", 0, "three", time = time) })
        await("4 pushes at Bob") { bobEvents.log.count { it == "chat Ann" } == 4 }
        assertEquals(listOf("hello", "one", "two", "three"), bob.chat.messages.filterIsInstance<DyteTextMessage>().map { it.message })
        // The size comes from the posted JSON, not from a download.
        assertEquals(3L, bob.chat.messages.filterIsInstance<DyteFileMessage>().single().size)
    }

    @Test
    fun refusedSends() {
        // Clients here are only initialised and never joined, so refusals are checked without
        // joining.
        val viewer = started("Vic", "webinar_viewer")
        val doc = file(".txt", "x".toByteArray())
        assertThrows(UnsupportedOperationException::class.java) { viewer.chat.sendFileMessage(doc.path) }
        assertThrows(UnsupportedOperationException::class.java) { viewer.chat.sendImageMessage(Uri.fromFile(doc)) }

        assertThrows(UnsupportedOperationException::class.java) { started("Rec", "recorder").chat.sendTextMessage("hi") }

        val ann = started("Ann", "participant")
        // A participant is refused an image sent by path. The missing-file sends below get past
        // the preset and fail on the file instead.
        assertThrows(UnsupportedOperationException::class.java) { ann.chat.sendImageMessage(doc.path) }
        val missing = File(doc.path + ".missing")
        for (send in listOf({ ann.chat.sendFileMessage(missing.path) }, { ann.chat.sendImageMessage(Uri.fromFile(missing)) })) {
            // Any Exception type is accepted and only the message prefix is checked; a null
            // message fails the test through the !!.
            assertTrue(assertThrows(Exception::class.java) { send() }.message!!.startsWith("Requested"))
        }
    }

    /**
     * Inits a client in the shared "refusals" room with the given preset and returns once
     * initCompleted is logged.
     */
    private fun started(name: String, preset: String): DyteMobileClient {
        val (client, events) = newClient()
        client.init(info(token(name, "refusals", preset)))
        events.await("initCompleted")
        return client
    }

    private fun postChat(client: DyteMobileClient, messages: String) {
        val connection = URL("${server.baseUrl}/v2/chat").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        // Using the client's own token makes the server attribute the posted messages to that
        // client.
        connection.setRequestProperty("Authorization", "Bearer ${client.container.metaController.authToken}")
        connection.outputStream.use { it.write("""{"messages":$messages}""".toByteArray()) }
        assertEquals(200, connection.responseCode)
    }
}
