/*
 * Declares a single suspending joinRoom entry point.
 */
package io.evbenor.core.controllers

interface IRoomNodeController {
    suspend fun joinRoom()
}
