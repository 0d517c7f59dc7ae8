// Stand-in for the maker's websocket client settings (io.evbenor.sockrates.client), which are not available.
package io.evbenor.sockrates.client

/**
 * [isAutoReconnectEnabled] opens a new socket a short while after the current one fails or is
 * closed by the server; [requestTimeoutInMillis] bounds how long requestResponse waits for its answer.
 */
class SockratesConfiguration(
        val isAutoReconnectEnabled: Boolean = true,
        val requestTimeoutInMillis: Long = 10_000
)
