/*
 * Builds one Ktor CIO client per service with kotlinx JSON content negotiation. Every request goes
 * through call, which prefixes the base URL, adds the bearer token, lets the caller adjust the
 * request, checks the status and decodes the body into T.
 */
package io.evbenor.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Base of the REST services: one HTTP client per service, sending the auth token as a bearer token.
 * A non-2xx answer throws with the server's text.
 */
internal open class BaseApiService(protected val baseUrl: String, private val authToken: String) {
    protected val httpClient = HttpClient(CIO) {
        install(ContentNegotiation) { json(json) }
    }

    protected suspend inline fun <reified T> call(path: String, crossinline block: HttpRequestBuilder.() -> Unit = {}): T {
        val response = httpClient.request("$baseUrl$path") {
            bearerAuth(authToken)
            // This runs after bearerAuth, so a block could replace the header. The default empty
            // block leaves Ktor's default GET.
            block()
        }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path failed with ${response.status.value}: ${response.bodyAsText()}")
        }
        return response.body()
    }

    companion object {
        /**
         * Shared by the HTTP client and DytePlugin's bridge. Unknown keys are skipped, defaults
         * are written out, and null properties are left out when encoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            explicitNulls = false
        }
    }
}
