package com.hm.library.base

import com.hm.library.R
import com.hm.library.util.DeviceInfoUtil
import com.hm.library.util.FragmentUtil
import com.just.agentweb.AgentWeb

/**
 * 网页页面：用 BaseWebFragment 加载 intent 中的 URL，附带 suffix 参数与 getExtHeader 的请求头
 */
open class BaseWebActivity : BaseActivity() {

    override var layoutResID = R.layout.activity_base_frame

    /** 追加到网址后的参数 */
    var suffix: String? = null
    var needShowLoading = true
    /** 进度条颜色，-1 不显示 */
    var indicatorColor = -1
    var closeIconRes = -1

    val app_version: String
        get() = DeviceInfoUtil.getVersionName(this)

    var webFragment: BaseWebFragment? = null

    override fun setUIParams() {}

    /**
     * 加载网页时额外带的请求头
     */
    open fun getExtHeader(): HashMap<String, String>? = null

    override fun initUI() {
        val fragment = HeaderWebFragment()
        fragment.suffix = suffix
        fragment.needShowLoading = needShowLoading
        fragment.indicatorColor = indicatorColor
        webFragment = fragment
        FragmentUtil.replace(supportFragmentManager, R.id.layout_content, fragment, false, false)
        super.initUI()
    }

    override fun onBackPressed() {
        if (webFragment?.onBackPressed() != true) super.onBackPressed()
    }
}

/**
 * 带上页面 getExtHeader 请求头的 BaseWebFragment
 */
class HeaderWebFragment : BaseWebFragment() {
    override fun createBuilder(): AgentWeb.CommonBuilder {
        val builder = super.createBuilder()
        (activity as? BaseWebActivity)?.getExtHeader()?.forEach { (key, value) -> builder.additionalHttpHeader(key, value) }
        return builder
    }
}
