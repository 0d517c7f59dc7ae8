package io.evbenor.core.platform

import android.app.Activity
import io.evbenor.core.controllers.IControllerContainer

/**
 * The Android utilities for one client, on the activity that shows the meeting. The media soup
 * utils serve as the SFU utils.
 */
internal class DyteAndroidPlatformUtilsProvider(
    override val controllerContainer: IControllerContainer,
    activity: Activity,
) : IDytePlatformUtilsProvider {
    override val platformUtils = DyteAndroidPlatformUtils(activity)
    override val platformPermissionUtils = DyteAndroidPermissionUtils(activity)
    override val mediaUtils = DyteAndroidMediaUtils(activity, this)
    override val peerConnectionUtils = DyteAndroidPeerConnectionUtils(
        activity,
        selectedCameraId = { mediaUtils.selectedCameraId() },
        onCameraLost = { sfuUtils.onCameraStreamKilled() },
    )
    override val sfuUtils = DyteMediaSoupUtils(this)
    override val videoUtils = DyteAndroidVideoUtils(this)
}
