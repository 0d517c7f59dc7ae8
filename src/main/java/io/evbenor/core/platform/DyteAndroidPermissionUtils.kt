package io.evbenor.core.platform

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType

/**
 * Camera and microphone permissions of the activity. A request is answered with the state right
 * after it was made, before askPermissions returns.
 */
internal class DyteAndroidPermissionUtils(private val activity: Activity) : IDytePlatformPermissionUtils {

    override fun isPermissionGranted(permission: Permission): Boolean =
        activity.checkSelfPermission(permission.androidName()) == PackageManager.PERMISSION_GRANTED

    override fun arePermissionsGranted(permissions: List<Permission>): Boolean =
        permissions.all { isPermissionGranted(it) }

    /**
     * Asks only when something is missing; exactly one of the callbacks runs before this returns,
     * and the result says whether all are granted.
     */
    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit,
    ): Boolean {
        if (!arePermissionsGranted(permissions)) {
            activity.requestPermissions(permissions.map { it.androidName() }.toTypedArray(), REQUEST_CODE)
        }
        val granted = arePermissionsGranted(permissions)
        if (granted) onPermissionsGranted() else onPermissionsDenied()
        return granted
    }

    private fun Permission.androidName(): String = when (type) {
        PermissionType.CAMERA -> Manifest.permission.CAMERA
        PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
    }

    private companion object {
        const val REQUEST_CODE = 1001
    }
}
