package bg.studio24.studio24_pro

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app asks the WebView to run, with its callback. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept in call order, callbacks included; tests clear it between steps.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        // Still passes to ShadowWebView, so lastEvaluatedJavascript stays current too.
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as the app starts it, with MainFragment's WebView. */
class MainScreen(intent: Intent = Intent()) {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)!!
    val shadow: RecordingWebView get() = Shadow.extract(webView)

    /** What the page does with window.<name>.postMessage(message). */
    fun post(name: String, message: String) {
        val bridge = shadow.getJavascriptInterface(name)
        // Called by reflection with access forced, since the bridge object's class need not be
        // public.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, message)
    }

    /** The WebView asks its client whether to leave this URL to the app. */
    fun navigate(url: String): Boolean =
        shadow.webViewClient.shouldOverrideUrlLoading(webView, request(url))
}

/**
 * A main-frame GET with a user gesture, not a redirect.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
