package com.hm.library.base

/**
 * 在后台线程执行页面的加载
 */
internal fun onCreateThread(activity: BaseActivity) {
    activity.loadData()
}
