package com.hm.library.base

import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.tiptoast.TipsToast

/**
 * 页面基类：setUIParams 设置样式 → checkParams 检查参数 → initUI 初始化 → loadData 加载数据
 */
abstract class BaseActivity : AppCompatActivity(), View.OnClickListener {

    open var layoutResID: Int = -1

    /** 隐藏 ActionBar */
    var hideActionBar = false
    /** 内容是否避开系统栏 */
    var fitSystemWindows = true
    /** 状态栏文字是否为深色 */
    var statusBarDarkTheme = false
    /** 沉浸式状态栏（状态栏透明时显示内容） */
    var immersedStatusbar = false
    var swipeBack = true
    /** 按两次返回退出 */
    var doubleClickToExit = false
    /** 常驻页面 */
    var keepResident = false
    /** initUI 之后自动 loadData */
    var autoLoad = true
    var hasInited = false
    var statusBarBgColor = -1
    var navigationColor = -1
    var navigationIcon = -1
    var customerTitleColor = -1

    /**
     * 本页发出的请求，关闭页面时取消
     */
    var hmRequstCallList = ArrayList<RequestCall>()

    private val handler = Handler(Looper.getMainLooper())
    private var loadingDialog: ProgressDialog? = null
    private var lastBackTime = 0L

    abstract fun setUIParams()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setUIParams()
        initStyle()
        if (layoutResID != -1) {
            setContentView(layoutResID)
            findViewById<ViewGroup>(android.R.id.content).getChildAt(0)?.fitsSystemWindows = fitSystemWindows
        }
        if (checkParams()) {
            initUI()
        }
    }

    private fun initStyle() {
        if (hideActionBar) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.let { bar ->
                if (navigationColor != -1) bar.setBackgroundDrawable(ColorDrawable(navigationColor))
                if (navigationIcon != -1) bar.setHomeAsUpIndicator(navigationIcon)
                bar.setDisplayHomeAsUpEnabled(!isTaskRoot)
            }
        }
        if (immersedStatusbar && statusBarBgColor == -1) {
            window.statusBarColor = Color.TRANSPARENT
        } else if (statusBarBgColor != -1) {
            window.statusBarColor = statusBarBgColor
        }
        setStatusBarTheme(statusBarDarkTheme)
    }

    /**
     * 状态栏文字深色或浅色
     */
    fun setStatusBarTheme(dark: Boolean) {
        statusBarDarkTheme = dark
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = dark
    }

    override fun setTitle(title: CharSequence?) {
        if (customerTitleColor != -1 && title != null) {
            val text = SpannableString(title)
            text.setSpan(ForegroundColorSpan(customerTitleColor), 0, text.length, 0)
            super.setTitle(text)
        } else {
            super.setTitle(title)
        }
    }

    open fun checkParams(): Boolean = true

    open fun initUI() {
        hasInited = true
        if (autoLoad) loadData()
    }

    open fun loadData() {}

    open fun refreshUI() {}

    fun bindClicker(vararg ids: Int) {
        for (id in ids) findViewById<View>(id)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showLoading(msg: String?, cancelable: Boolean = true, canceledOnTouchOutside: Boolean = true) {
        if (isFinishing || isDestroyed) return
        val dialog = loadingDialog ?: ProgressDialog(this).also { loadingDialog = it }
        dialog.setMessage(msg)
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        if (!dialog.isShowing) dialog.show()
    }

    fun cancelLoading() {
        loadingDialog?.dismiss()
    }

    fun showLoadProgerss(cancelable: Boolean = true) {
        showLoading("加载中...", cancelable, false)
    }

    fun cancelLoadProgerss() {
        cancelLoading()
    }

    fun showTipsWarning(msg: String?) {
        TipsToast.showTipsWarning(msg)
    }

    fun showTipsSuccess(msg: String?) {
        TipsToast.showTipsSuccess(msg)
    }

    fun runDelayed(action: () -> Unit, delay: Long) {
        handler.postDelayed({ if (!isDestroyed) action() }, delay)
    }

    fun finish(delay: Long) {
        handler.postDelayed({ finish() }, delay)
    }

    override fun onBackPressed() {
        if (!doubleClickToExit) {
            super.onBackPressed()
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastBackTime > 2000) {
            lastBackTime = now
            TipsToast.show("再按一次退出")
            return
        }
        (HMApp.instance as? IAPP)?.exit() ?: finish()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        loadingDialog?.dismiss()
        for (call in hmRequstCallList) {
            if (!call.hasResponsed()) call.cancel()
        }
        hmRequstCallList.clear()
        super.onDestroy()
    }
}
