package com.hm.library.app

/**
 * 应用需要提供给库的能力
 */
interface IAPP {
    /**
     * 退出登录，exit 为 true 时同时退出应用
     */
    fun logout(exit: Boolean)

    fun exit()

    /**
     * 每个请求默认带的参数
     */
    fun createParams(): HashMap<String, Any>

    /**
     * 每个请求默认带的请求头
     */
    fun createHeader(): HashMap<String, String>
}
