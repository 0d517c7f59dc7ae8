/*
 * Declares permission checks and requests; askPermissions reports the result through the granted
 * or denied callback and also returns a Boolean. Unless overridden, the camera and audio shortcuts
 * return false and invoke neither callback.
 */
package io.evbenor.core.platform

import io.evbenor.core.controllers.Permission

internal interface IDytePlatformPermissionUtils {
    fun isPermissionGranted(permission: Permission): Boolean
    fun arePermissionsGranted(permissions: List<Permission>): Boolean
    fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean

    fun askCameraPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false

    fun askAudioPermissions(
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean = false
}
