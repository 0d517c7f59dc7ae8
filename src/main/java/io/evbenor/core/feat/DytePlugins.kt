/*
 * Exposes the meeting's plugins and, for each one, a WebView bridge between the plugin page and
 * the room. DytePlugins reads both lists live from the plugins controller, and each DytePlugin
 * sends activate and deactivate to it on a private serial scope. Data flows both ways: the page
 * calls Bridge, whose postMessage parses the JSON and hands it to the controller, and the
 * controller calls submitEvent to post room messages back into the page. getPluginView must run
 * first, since submitEvent does nothing while there is no view.
 */
package io.evbenor.core.feat

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.network.BaseApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The meeting's plugins: all that can be launched, and the active ones.
 */
class DytePlugins internal constructor(private val controllerContainer: IControllerContainer) {
    val all: List<DytePlugin>
        get() = controllerContainer.pluginsController.allPlugins
    val active: List<DytePlugin>
        get() = controllerContainer.pluginsController.activePlugins
}

/**
 * A plugin: a web page shown in a WebView, which talks to the plugin's other instances in the room
 * through the room socket.
 */
class DytePlugin internal constructor(
    val id: String,
    val name: String,
    val description: String,
    val picture: String,
    val baseURL: String,
    private val controllerContainer: IControllerContainer,
) {
    private val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("DytePlugin"))
    private var webView: WebView? = null

    /**
     * Only code in this module can change it; activate and deactivate do not set it themselves.
     */
    var isActive: Boolean = false
        internal set

    @Throws(Exception::class)
    fun activate() {
        serialScope.launch { controllerContainer.pluginsController.activatePlugin(this@DytePlugin) }
    }

    @Throws(Exception::class)
    fun deactivate() {
        serialScope.launch { controllerContainer.pluginsController.deactivatePlugin(this@DytePlugin) }
    }

    /**
     * The plugin's page, made once; call it on the main thread. The page reaches the client
     * through window.PluginBridge.postMessage(json) with a room socket message such as
     * {"type": "pluginEvent", "payload": {"data": ...}}, and window.PluginBridge.requestFile().
     */
    fun getPluginView(): WebView = webView ?: WebView(
        controllerContainer.platformUtilsProvider.platformUtils.getActivity() as Activity
    ).also { view ->
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(Bridge(), "PluginBridge")
        view.loadUrl(baseURL)
        webView = view
    }

    /**
     * Hands a message from the room to the plugin's page.
     */
    internal fun submitEvent(message: JsonObject) {
        // The JSON text is inlined as JavaScript source. The call is posted to the view, because
        // evaluateJavascript must run on the WebView's thread. When there is no view yet, the
        // message is dropped.
        webView?.let { view -> view.post { view.evaluateJavascript("window.postMessage($message, '*')", null) } }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // JavascriptInterface methods are called on a WebView background thread, so parsing
            // and dispatch move to the serial scope. A malformed string fails inside that
            // coroutine, not in the page.
            serialScope.launch {
                controllerContainer.pluginsController.onPluginWebViewMessage(
                    id, BaseApiService.json.parseToJsonElement(message).jsonObject
                )
            }
        }

        @JavascriptInterface
        fun requestFile() {
            // Unlike postMessage, this runs directly on the bridge thread that the page's call
            // arrives on.
            controllerContainer.pluginsController.onPluginFileRequest(this@DytePlugin)
        }
    }
}
