package io.evbenor.core.socket.socketservice

/**
 * Thrown by SocketService.requestResponse when the server does not answer in time.
 */
class ResponseTimeoutException(message: String) : Exception(message)
