/*
 * Declares the platform services the core relies on: time and UUID sources, context and activity
 * access, OS and device descriptors, file reading, token decoding, URL encoding and crash
 * listening. Context and activity are typed Any, so callers must cast them, as
 * DyteAndroidVideoUtils does.
 */
package io.evbenor.core.platform

import android.net.Uri

internal interface IDytePlatformUtils {
    fun getCurrentTime(): Long
    fun getUuid(): String
    fun printThread(desc: String? = null)
    fun getAndroidApplicationContext(): Any
    fun getActivity(): Any
    fun getDiff(startTime: String, endTime: String): String
    fun getUtcTimeNow(): String
    fun getUserDisplayableTime(time: Long): String
    fun getFileContent(filePath: String): ByteArray
    fun listenForCrashes()

    fun getOsName(): String
    fun getOsVersion(): String
    fun getDeviceInfo(): String
    fun getDeviceModel(): String
    fun getDeviceType(): String
    fun getSdkType(): String
    fun getBatteryLevel(): String
    fun decodeAuthToken(authToken: String): String?
    fun getUrlEncodedString(stringToEncode: String): String
    fun getPlatformFile(path: String): PlatformFile?
    fun getPlatformFile(uri: Uri): PlatformFile?
}
