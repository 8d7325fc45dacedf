package com.hm.library.base

/**
 * 列表的加载动作：刷新或加载更多
 */
enum class LoadAction {
    LoadNew, LoadMore
}
