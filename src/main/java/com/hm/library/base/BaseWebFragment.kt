/*
 * Shows a web page inside this fragment through AgentWeb. checkParams takes the URL and title from
 * the activity intent, then initWebView builds the AgentWeb in webFrame and loads mainUrl. The
 * default clients pass page start, finish, progress and title events to open hooks, which toggle
 * loading, set the activity title and notify listener. webPre is created in initWebView and read
 * by loadUrl, getWebView, onBackPressed, callJS and the lifecycle overrides, which do nothing or
 * return null or false before it exists. suffix, indicatorColor, webFrame and the clients must be
 * set before initWebView to take effect.
 */
package com.hm.library.base

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import com.hm.library.R
import com.hm.library.expansion.then
import com.hm.library.util.ArgumentUtil
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.orhanobut.logger.Logger

/**
 * WebView基类
 */
open class BaseWebFragment : BaseFragment() {
    // 后缀
    var suffix: String? = null
    /**
     * Replaced only by a non-empty URL extra, so a value assigned beforehand survives a missing
     * extra.
     */
    var mainUrl: String? = null
    /**
     * A subclass may assign this before initWebView; otherwise it is looked up as
     * R.id.layout_frame in rootView.
     */
    var webFrame: ViewGroup? = null
    override var layoutResID = R.layout.fragment_base_web
    var webChromeClient: WebChromeClient? = null
    var webViewClient: WebViewClient? = null
    var listener: HMWebListener? = null
    var alwaysNewWindow = false
    //从WebView中获取网页标题显示在标题栏
    var autoTitle = true
    // 页面加载时显示loading
    var needShowLoading = true
    // 进度条颜色，为-1时不显示进度条
    var indicatorColor = -1
    // 硬件加速
    var hardwareAccelerated = true
    private var commonBuilder: AgentWeb.CommonBuilder? = null
    private var webPre: AgentWeb.PreAgentWeb? = null

    override fun checkParams(): Boolean {
        var url = activity?.intent?.getStringExtra(ArgumentUtil.URL)
        if (!TextUtils.isEmpty(url)) {
            mainUrl = url
        }
        var value = activity?.intent?.getStringExtra(ArgumentUtil.TITLE)
        if (!TextUtils.isEmpty(value)) {
            // A non-empty TITLE extra becomes the activity title until a page title arrives
            // through onReceivedTitle.
            activity?.title = value!!
        }
        return true
    }

    /**
     * 初始化View
     */
    override fun initUI() {
        initWebView()
        super.initUI()
    }

    /**
     * 初始化WebView并加载主页面
     */
    open fun initWebView() {
        // The second check throws when neither a subclass nor the layout supplied the frame, since
        // createBuilder needs it non-null.
        webFrame ?: let {
            webFrame = rootView?.findViewById(R.id.layout_frame)
        }
        webFrame ?: let {
            throw Exception("请指定WebFrame")
        }
        // A failure to set the window flag is only printed, so the page still loads without
        // acceleration.
        if (hardwareAccelerated) {
            try {
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Defaults are built only when no client was supplied; a supplied client reaches
        // onPageStarted, onPageFinished and the title hook only if it calls them itself.
        webChromeClient ?: let {
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    this@BaseWebFragment.onProgressChanged(newProgress)
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    this@BaseWebFragment.onReceivedTitle(title)
                }
            }
        }
        webViewClient ?: let {
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    this@BaseWebFragment.onPageStarted(url)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    this@BaseWebFragment.onPageFinished(url)
                }
            }
        }
        // webPre must exist before loadUrl, which otherwise silently drops mainUrl.
        commonBuilder = createBuilder()
        webPre = commonBuilder!!.createAgentWeb().ready()
        loadUrl(mainUrl)
    }

    /**
     * 创建AgentWeb
     */
    open fun createBuilder(): AgentWeb.CommonBuilder {
        // As indicatorColor states, -1 hides the progress bar; any other value is used as the bar
        // colour.
        var builder = AgentWeb.with(this)
            .setAgentWebParent(webFrame!!, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            .let {
                (indicatorColor == -1).then(it.closeIndicator())
                    ?: it.useDefaultIndicator(indicatorColor)
            }
        webChromeClient?.let {
            builder.setWebChromeClient(it)
        }
        webViewClient?.let {
            builder.setWebViewClient(it)
        }
        // The hook may add an error page; its return value is not used here, so it must change the
        // builder in place.
        setMainFrameErrorView(builder)
        return builder
    }

    /**
     * 加载网址
     */
    open fun loadUrl(url: String?) {
        // Null or empty URLs are ignored.
        if (TextUtils.isEmpty(url)) {
            return
        }
        var newUrl = url!!
        // Example: suffix "s=2" turns "a.html?x=1" into "a.html?x=1&s=2" and "a.html" into
        // "a.html?s=2".
        if (!TextUtils.isEmpty(suffix)) {
            newUrl = if (newUrl.contains("?")) {
                "${newUrl}&${suffix}"
            } else {
                "${newUrl}?${suffix}"
            }
        }
        Logger.e("loadUrl:${newUrl}")
        webPre?.go(newUrl)
    }

    /**
     * 设置加载错误时的页面
     */
    open fun setMainFrameErrorView(builder: AgentWeb.CommonBuilder): AgentWeb.CommonBuilder {
        return builder
    }

    /**
     * Read from webPre on each access, so it is null until initWebView has run.
     */
    private val webController: AgentWeb?
        get() {
            return webPre?.get()
        }

    /**
     * 取得WebView
     */
    fun getWebView(): WebView? {
        return webController?.webCreator?.webView
    }

    /**
     * 返回键被点击
     */
    fun onBackPressed(): Boolean {
        // Returns AgentWeb's back() result, and false when there is no controller, so callers can
        // fall back to default back handling.
        return webController?.let {
            it.back()
        } ?: false
    }

    /**
     * 快速调用H5接口
     */
    fun callJS(method: String) {
        // Only the method name is passed; no arguments reach the page.
        webController?.jsAccessEntrace?.quickCallJs(method)
    }

    open fun onProgressChanged(newProgress: Int) {

    }

    open fun onPageStarted(url: String?) {
        if (needShowLoading) {
            showLoading("")
        }
        listener?.onPageStarted(url)
    }

    /**
     * The progress is forced to 100 so the indicator completes even if the last progress event was
     * lower.
     */
    open fun onPageFinished(url: String?) {
        if (needShowLoading) {
            cancelLoading()
        }
        webController?.indicatorController?.setProgress(100)
        listener?.onPageFinished(url)
    }

    /**
     * Titles are applied only when autoTitle is on and the title is non-empty.
     */
    open fun onReceivedTitle(title: String?) {
        if (autoTitle) {
            if (!TextUtils.isEmpty(title)) {
                activity?.title = title!!
            }
        }
    }

    override fun onPause() {
        webController?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        webController?.webLifeCycle?.onResume()
        super.onResume()
    }

    /**
     * The web view is destroyed together with the fragment's view, not the fragment.
     */
    override fun onDestroyView() {
        webController?.webLifeCycle?.onDestroy()
        super.onDestroyView()
    }

}
