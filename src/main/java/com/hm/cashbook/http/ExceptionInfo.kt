/*
 * Turns request exceptions into messages to show and reacts to failed responses: a 401 code clears
 * the cache and logs out, and a message containing 登录 also logs out.
 */
package com.hm.cashbook.http

import android.text.TextUtils
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import com.hm.library.http.BaseModel
import com.hm.library.http.HMExceptionInfo
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * @Class: 自定义解析异常info
 */
open class ExceptionInfo : HMExceptionInfo {

    override fun parseError(url: String, e: Exception): String {
        // Only debug mode adds the URL and exception details; otherwise a fixed short text is
        // returned.
        return if (HMApp.debugMode){
            // The first three types are all IOException subclasses, so they share one branch,
            // which appends the message only when it is non-empty.
            when (e) {
                is ConnectException,
                is UnknownHostException,
                is SocketTimeoutException,
                is IOException -> {
                    "网络不佳\n$url${if (TextUtils.isEmpty(e.message)) "" else "\n" + e.message}"
                }
                else -> "网络不佳，请稍后再试\n$url"
            }
        }else {
            "网络不佳"
        }
    }

    override fun onError(model: BaseModel) {
        // Token 失效时清除缓存并退出登录
        if (model.code == 401 && HMApp.instance is IAPP){
            Cacher.clear()
            (HMApp.instance as IAPP).logout(false)
        }
    }

    override fun onError(message: String?) {
        // Null or empty messages are skipped first, so the !! cannot throw.
        if (!TextUtils.isEmpty(message) && message!!.contains("登录")){
            if (HMApp.instance is IAPP){
                (HMApp.instance as IAPP).logout(false)
            }
        }
    }
}
