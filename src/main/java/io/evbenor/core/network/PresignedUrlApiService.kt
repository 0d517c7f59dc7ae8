/*
 * Requests an upload and a download location for a file by POSTing the file name and room id as a
 * JSON body. The answer is decoded into nested types whose fields are all optional.
 */
package io.evbenor.core.network

import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

@Serializable
internal data class PresignedUrlRequest(val fileName: String, val roomUuid: String)

/**
 * Both locations default to null, so an answer missing either still decodes, and the caller has to
 * check each before use.
 */
@Serializable
internal data class PresignedUrlData(val putLocation: String? = null, val getLocation: String? = null)

@Serializable
internal data class PresignedUrlResponse(val data: PresignedUrlData? = null)

/**
 * Asks the backend for a pair of upload (put) and download (get) locations for a chat file.
 */
internal class PresignedUrlApiService(baseUrl: String, authToken: String) : BaseApiService(baseUrl, authToken) {
    suspend fun getPresignedUrl2(fileName: String, roomUuid: String): PresignedUrlResponse? =
        call("/v2/presigned-url") {
            method = HttpMethod.Post
            // The JSON content type is what lets the ContentNegotiation plugin serialise
            // PresignedUrlRequest into the body.
            contentType(ContentType.Application.Json)
            setBody(PresignedUrlRequest(fileName, roomUuid))
        }
}
