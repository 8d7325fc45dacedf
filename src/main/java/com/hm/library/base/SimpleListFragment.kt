package com.hm.library.base

/**
 * BaseListActivity 默认使用的列表 Fragment
 */
class SimpleListFragment<T> : BaseListFragment<T>()
