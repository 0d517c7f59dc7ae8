/*
 * Declares permission requests in two forms, one with callbacks and one returning a Boolean, plus
 * non-suspending queries of the permission list and of grant state per type.
 */
package io.evbenor.core.controllers

internal interface IPermissionController {
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )
    suspend fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean
    ): Boolean
    fun getPermissions(): List<Permission>
    fun isPermissionGranted(permissionType: PermissionType): Boolean
}
