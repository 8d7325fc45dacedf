package com.hm.library.base

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Fragment 基类：setUIParams → checkParams → initUI → loadData
 */
abstract class BaseFragment : Fragment(), View.OnClickListener {

    open var layoutResID: Int = -1

    /** initUI 之后自动 loadData */
    open var autoLoad: Boolean = true

    var rootView: View? = null
    var uiHandler: Handler? = null

    /** 只初始化一次 */
    var isInit = true

    open fun setUIParams() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        uiHandler = activity?.mainLooper?.let { Handler(it) }
        setUIParams()
        if (rootView == null && layoutResID != -1) {
            rootView = inflater.inflate(layoutResID, container, false)
        }
        (rootView?.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isInit) {
            isInit = false
            if (checkParams()) {
                initUI()
            }
        }
    }

    open fun checkParams(): Boolean = true

    open fun initUI() {
        if (autoLoad) loadData()
    }

    open fun loadData() {}

    open fun refreshUI() {}

    override fun onClick(v: View?) {}

    fun showLoading(msg: String?) {
        (activity as? BaseActivity)?.showLoading(msg)
    }

    fun cancelLoading() {
        (activity as? BaseActivity)?.cancelLoading()
    }
}
