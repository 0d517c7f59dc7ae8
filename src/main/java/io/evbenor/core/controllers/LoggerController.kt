/*
 * Writes trace lines to standard output and errors to standard error, each behind the client's
 * prefix.
 */
package io.evbenor.core.controllers

/**
 * Traces what the client does, with the same prefix as the other log lines.
 */
internal class LoggerController {
    fun traceLog(message: String) {
        println("DyteMobileClient | $message")
    }

    fun traceError(message: String) {
        System.err.println("DyteMobileClient | error | $message")
    }
}
