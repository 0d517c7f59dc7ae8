/*
 * Asks the platform permission utilities about the camera and microphone, narrowed to the media
 * the caller turns on. The callback form reports through onPermissionGranted or
 * onPermissionDenied. The Boolean form wraps it and reads the outcome from those callbacks.
 */
package io.evbenor.core.controllers

enum class PermissionType { CAMERA, MICROPHONE }

/**
 * A device permission the client needs.
 */
data class Permission(val type: PermissionType)

/**
 * Checks and asks for the camera and microphone permissions through the platform.
 */
internal class PermissionController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPermissionController {

    private val permissionUtils
        get() = controllerContainer.platformUtilsProvider.platformPermissionUtils

    override suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
    ) {
        // With audio on and video off, only MICROPHONE is kept; with both off the list is empty,
        // and it is still passed to the platform.
        val permissions = getPermissions().filter {
            (audioEnabled && it.type == PermissionType.MICROPHONE) || (videoEnabled && it.type == PermissionType.CAMERA)
        }
        if (permissionUtils.arePermissionsGranted(permissions)) {
            onPermissionGranted()
        } else {
            permissionUtils.askPermissions(permissions, onPermissionGranted, onPermissionDenied)
        }
    }

    /**
     * The platform answers the request before it returns, so the outcome is known here.
     */
    override suspend fun askPermissions(audioEnabled: Boolean, videoEnabled: Boolean): Boolean {
        var granted = false
        // If neither callback runs before the call returns, the result stays false.
        askPermissions(audioEnabled, videoEnabled, { granted = true }, { granted = false })
        return granted
    }

    /**
     * One entry per PermissionType, so camera and microphone, in enum order.
     */
    override fun getPermissions(): List<Permission> = PermissionType.entries.map { Permission(it) }

    override fun isPermissionGranted(permissionType: PermissionType): Boolean =
        permissionUtils.isPermissionGranted(Permission(permissionType))
}
