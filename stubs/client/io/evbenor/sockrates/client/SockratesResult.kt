// Stand-in for the maker's websocket client result types (io.evbenor.sockrates.client), which are not available.
package io.evbenor.sockrates.client

/**
 * Outcome of Sockrates.requestResponse.
 */
sealed class SockratesResult<out T> {
    data class Success<out T>(val value: T) : SockratesResult<T>()
    data class Failure(val reason: RequestResponseFailureReason) : SockratesResult<Nothing>()
}

/**
 * Why a request got no response.
 */
sealed class RequestResponseFailureReason {
    data class ResponseTimeout(val timeoutInMillis: Long) : RequestResponseFailureReason()
    data object SocketNotConnected : RequestResponseFailureReason()

    /**
     * Any other error, such as the socket closing while the request waits.
     */
    data class Other(val cause: Throwable) : RequestResponseFailureReason()
}
