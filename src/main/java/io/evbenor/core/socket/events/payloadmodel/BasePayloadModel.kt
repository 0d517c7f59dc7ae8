/*
 * Provides the serializable base that every room-socket payload extends, and the two socket.io
 * event names used for outgoing requests and for server pushes.
 */
package io.evbenor.core.socket.events.payloadmodel

import kotlinx.serialization.Serializable

/**
 * Parent of every payload the room socket carries.
 */
@Serializable
abstract class BasePayloadModel

/**
 * socket.io event names: the client sends every request under SEND_MESSAGE, the server pushes
 * under SERVER_MESSAGE.
 */
enum class OutboundMeetingEvents(val eventName: String) {
    SEND_MESSAGE("event://client-simple-message"),
    SERVER_MESSAGE("event://server-simple-message"),
}
