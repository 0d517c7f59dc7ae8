/*
 * Plain device, wait-list and produce types, plus the check that decides whether the setup screen
 * shows.
 */
package io.evbenor.core.models

/**
 * DyteAndroidMediaUtils matches devices by comparing whole values, and data class equality
 * compares both id and type.
 */
data class DyteAudioDevice(val id: String, val type: DyteAudioDeviceType)

enum class DyteAudioDeviceType { SPEAKER, EARPIECE, WIRED, BLUETOOTH }

data class DyteVideoDevice(val id: String, val type: DyteVideoDeviceType)

enum class DyteVideoDeviceType { FRONT, REAR, EXTERNAL }

/**
 * What the media stack hands over when it produces a track; the strings are JSON text.
 */
internal data class ProduceData(
    val transportId: String,
    val kind: String,
    val rtpParameters: String?,
    val appData: String?,
)

enum class WaitListStatus { NONE, WAITING, ACCEPTED, REJECTED }

/**
 * The setup (pre-join) screen is shown until self has joined the room; once joined, a join
 * only reports the room as joined again.
 */
internal fun shouldShowSetupScreenCheck(self: DyteSelfParticipant): Boolean = !self.roomJoined
