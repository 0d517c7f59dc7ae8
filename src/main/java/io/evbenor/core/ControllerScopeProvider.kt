/*
 * Gives each subclass a scope on a new thread named after the class; the SupervisorJob keeps one
 * failed coroutine from cancelling the others.
 */
package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * Gives a class its own single thread, so the work it queues runs one at a time in order.
 */
internal abstract class ControllerScopeProvider {
    val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext(javaClass.simpleName))
}
