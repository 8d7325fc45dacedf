// Stand-in for the AgentWeb calls BaseWebFragment makes (AgentWeb is not served): a builder that puts an android.webkit.WebView with a thin progress indicator into a parent view.
package com.just.agentweb

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment

/** Chrome client type the builder takes; subclasses override the android.webkit hooks. */
open class WebChromeClient : android.webkit.WebChromeClient()

/** Web view client type the builder takes; subclasses override the android.webkit hooks. */
open class WebViewClient : android.webkit.WebViewClient()

/**
 * A ready web view with its helpers. Built through [with] -> setAgentWebParent -> indicator choice
 * -> [CommonBuilder] -> createAgentWeb() -> [PreAgentWeb.ready].
 */
class AgentWeb private constructor(
    val webCreator: WebCreator,
    val indicatorController: IndicatorController?,
    private val headers: Map<String, String>
) {
    val jsAccessEntrace = JsAccessEntrace(webCreator.webView)
    val webLifeCycle = WebLifeCycle(webCreator.webView)

    /** Goes back in the page history; false when there is nowhere to go back to. */
    fun back(): Boolean {
        val webView = webCreator.webView
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /** Loads [url] with the additional headers; a null or empty URL loads nothing. */
    internal fun load(url: String?) {
        if (url.isNullOrEmpty()) return
        indicatorController?.setProgress(0)
        webCreator.webView.loadUrl(url, headers)
    }

    class WebCreator(val webView: WebView)

    /** The thin bar at the top of the page; shown while loading, hidden once it reaches 100. */
    class IndicatorController(private val bar: ProgressBar) {
        fun setProgress(progress: Int) {
            val p = progress.coerceIn(0, 100)
            bar.progress = p
            bar.visibility = if (p >= 100) View.GONE else View.VISIBLE
        }
    }

    class JsAccessEntrace(private val webView: WebView) {
        /** Calls the page's global JavaScript function [method] without arguments. */
        fun quickCallJs(method: String) {
            webView.evaluateJavascript("$method()", null)
        }
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()

        /** Stops loading, takes the web view out of its parent and destroys it. */
        fun onDestroy() {
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
    }

    class AgentWebBuilder internal constructor(private val fragment: Fragment) {
        fun setAgentWebParent(parent: ViewGroup, lp: ViewGroup.LayoutParams): IndicatorBuilder =
            IndicatorBuilder(CommonBuilder(fragment, parent, lp))
    }

    class IndicatorBuilder internal constructor(private val common: CommonBuilder) {
        fun closeIndicator(): CommonBuilder {
            common.indicatorColor = null
            return common
        }

        fun useDefaultIndicator(color: Int): CommonBuilder {
            common.indicatorColor = color
            return common
        }
    }

    class CommonBuilder internal constructor(
        private val fragment: Fragment,
        private val parent: ViewGroup,
        private val lp: ViewGroup.LayoutParams
    ) {
        internal var indicatorColor: Int? = DEFAULT_INDICATOR_COLOR
        private var chromeClient: android.webkit.WebChromeClient? = null
        private var viewClient: android.webkit.WebViewClient? = null
        private val headers = LinkedHashMap<String, String>()

        fun setWebChromeClient(client: android.webkit.WebChromeClient?): CommonBuilder {
            chromeClient = client
            return this
        }

        fun setWebViewClient(client: android.webkit.WebViewClient?): CommonBuilder {
            viewClient = client
            return this
        }

        /** Adds a header sent with every URL loaded through [PreAgentWeb.go]. */
        fun additionalHttpHeader(name: String, value: String): CommonBuilder {
            headers[name] = value
            return this
        }

        fun createAgentWeb(): PreAgentWeb = PreAgentWeb(this)

        internal fun build(): AgentWeb {
            val context: Context = fragment.context ?: parent.context
            val frame = FrameLayout(context)
            val webView = WebView(context)
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = viewClient ?: android.webkit.WebViewClient()
            frame.addView(webView, FrameLayout.LayoutParams(-1, -1))

            val indicator = indicatorColor?.let { color ->
                val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                bar.isIndeterminate = false
                bar.max = 100
                bar.progressTintList = ColorStateList.valueOf(color)
                bar.progressBackgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                val height = (INDICATOR_HEIGHT_DP * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                frame.addView(bar, FrameLayout.LayoutParams(-1, height, Gravity.TOP))
                IndicatorController(bar).also { it.setProgress(0) }
            }
            webView.webChromeClient = ForwardingChromeClient(chromeClient, indicator)
            parent.addView(frame, lp)
            return AgentWeb(WebCreator(webView), indicator, LinkedHashMap(headers))
        }
    }

    class PreAgentWeb internal constructor(private val builder: CommonBuilder) {
        private var agentWeb: AgentWeb? = null

        /** Creates the web view inside the parent; later calls keep the first one. */
        fun ready(): PreAgentWeb {
            if (agentWeb == null) agentWeb = builder.build()
            return this
        }

        /** Loads [url] (with the additional headers), making the web view first if needed. */
        fun go(url: String?): AgentWeb {
            val web = ready().get()
            web.load(url)
            return web
        }

        fun get(): AgentWeb = ready().agentWeb!!
    }

    /** Moves the indicator with the page progress and passes progress and title on to the caller's client. */
    private class ForwardingChromeClient(
        private val target: android.webkit.WebChromeClient?,
        private val indicator: IndicatorController?
    ) : android.webkit.WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            indicator?.setProgress(newProgress)
            target?.onProgressChanged(view, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            target?.onReceivedTitle(view, title)
        }
    }

    companion object {
        private const val DEFAULT_INDICATOR_COLOR = 0xFF2483D9.toInt()
        private const val INDICATOR_HEIGHT_DP = 3

        @JvmStatic
        fun with(fragment: Fragment): AgentWebBuilder = AgentWebBuilder(fragment)
    }
}
