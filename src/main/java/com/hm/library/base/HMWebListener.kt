package com.hm.library.base

/**
 * 网页加载的监听
 */
interface HMWebListener {
    fun onPageStarted(url: String?)
    fun onPageFinished(url: String?)
}
