/*
 * Declares the self participant's controls. Suspending enable and disable calls for audio and
 * video are paired with non-suspending on...Enabled and on...Disabled callbacks, and device lists
 * are paired with setDevice overloads and change notifications. Lifecycle hooks cover entering the
 * room, updates and removal from the meeting.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice

internal interface ISelfController {
    val roomJoined: Boolean
    val self: DyteSelfParticipant
    suspend fun disableAudio()
    fun onAudioDisabled()
    suspend fun enableAudio()
    fun onAudioEnabled()
    suspend fun disableVideo()
    fun onVideoDisabled()
    suspend fun enableVideo()
    fun onVideoEnabled(videoProducerId: String)
    val audioDevices: List<DyteAudioDevice>
    fun setDevice(dyteAudioDevice: DyteAudioDevice)
    val selectedAudioDevice: DyteAudioDevice
    fun onAudioDevicesChanged()
    val videoDevices: List<DyteVideoDevice>
    fun setDevice(dyteVideoDevice: DyteVideoDevice)
    val selectedVideoDevice: DyteVideoDevice
    fun onVideoDevicesChanged()
    fun onEnteredInRoom()
    fun onUpdate()
    fun onRemovedFromMeeting()
}
