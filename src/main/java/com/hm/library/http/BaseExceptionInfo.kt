/*
 * Maps network exceptions to user-facing text and logs the user out when a response code or
 * message signals a login problem. Logout only happens when the app instance implements IAPP.
 */
package com.hm.library.http

import android.text.TextUtils

import com.hm.library.app.HMApp
import com.hm.library.app.IAPP

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

open class BaseExceptionInfo : HMExceptionInfo {

    override fun parseError(url: String, e: Exception): String {
        // Outside debug mode only the generic text is shown. In debug mode the URL is added, and
        // for I/O failures the exception message is added too.
        return if (!HMApp.debugMode) "网络不佳" else
            when (e) {
                is ConnectException,
                is UnknownHostException,
                is SocketTimeoutException,
                is IOException -> "网络不佳\n${url}${if (TextUtils.isEmpty(e.message)) "" else "\n" + e.message}"
                else -> "网络不佳，请稍后再试\n$url"
            }
    }

    override fun onError(model: BaseModel) {
        // Code 4000 triggers logout(false).
        if (model.code == 4000)
            (HMApp.instance as? IAPP)?.logout(false)
    }

    override fun onError(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            // Any message containing "登录" triggers logout.
            if (message!!.contains("登录") && HMApp.instance is IAPP) {
                (HMApp.instance as? IAPP)?.logout(false)
            }
        }
    }
}
