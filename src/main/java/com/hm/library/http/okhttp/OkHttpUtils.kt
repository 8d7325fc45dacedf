/*
 * Shared HTTP entry point that holds one OkHttpClient and one main-thread Handler, both read by
 * RequestCall. Each factory call returns a new builder.
 */
package com.hm.library.http.okhttp

import android.os.Handler
import android.os.Looper
import com.hm.library.http.okhttp.builder.GetBuilder
import com.hm.library.http.okhttp.builder.PostFormBuilder
import okhttp3.OkHttpClient

object OkHttpUtils {

    val client: OkHttpClient = OkHttpClient()

    /**
     * 回调都经它回到主线程
     */
    val mainHandler = Handler(Looper.getMainLooper())

    fun get() = GetBuilder()

    /**
     * json 为 true 时参数以 JSON 提交，否则以表单提交
     */
    fun post(json: Boolean = false) = PostFormBuilder(json)
}
