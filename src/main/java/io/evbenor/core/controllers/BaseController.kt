/*
 * Gives every controller the shared container and its own serial scope; init is called on each
 * only after all of them are created.
 */
package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider

/**
 * Parent of the controllers: the container they reach each other through, and their serial scope.
 */
internal abstract class BaseController(val controllerContainer: IControllerContainer) : ControllerScopeProvider() {
    open fun init() {}
}
