/*
 * RequestCall calls parseNetworkResponse first. A null result or a thrown exception leads to
 * onError, so onResponse only receives non-null values.
 */
package com.hm.library.http.okhttp.callback

import okhttp3.Call
import okhttp3.Response

/**
 * 请求回调：parseNetworkResponse 在后台线程解析，onError 与 onResponse 回到主线程
 */
abstract class Callback<T> {

    @Throws(Exception::class)
    abstract fun parseNetworkResponse(response: Response, id: Int): T?

    abstract fun onError(call: Call, e: Exception, id: Int)

    abstract fun onResponse(response: T, id: Int)
}
