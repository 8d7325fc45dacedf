/*
 * Handles the reply to a login-style request made from LogoActivity and parses every body as
 * UserInfoModel. An accepted model is stored through App.updateUser, the login layout is hidden,
 * and LogoActivity moves on through goMain. An error whose message parses to a non-null model is
 * sent back through onResponse. Any other error is logged and, when a host activity is still
 * alive, may be shown as a message, with a BaseActivity also having its loading state cancelled.
 * Both onResponse and onError set requestCall.hasResponse.
 */
package com.hm.cashbook.ui.activity

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.http.UserInfoModel
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import java.util.Date
import okhttp3.Call
import okhttp3.Response

class SubmitCallback(private val requestCall: RequestCall, private val method: Method, private val fullUrl: String, private val headerLog: String,
                     private val url: String, private val hostActivity: Activity?, private val needToastMsg: Boolean, private val needCallBack: Boolean, private val cache: Boolean, private val logoActivity: LogoActivity) : Callback<HMModel>() {

    /**
     * Reads the body once, logs it twice, and parses it as UserInfoModel; any exception, including
     * a bad parse, is logged and gives null.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        try {
            val json = response.body()?.string()
            Logger.t("HMRequest").w(json.toString())
            Logger.t("HMRequest").json(json.toString())
            return Gson().fromJson(json, UserInfoModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
            return null
        }

    }

    override fun onError(c: Call, e: Exception, id: Int) {
        requestCall.hasResponse = true
        //解析error
        try {
            // The error message may itself carry a JSON reply; if it parses to a non-null model,
            // it is handled like a normal response and the error path stops here.
            Gson().fromJson(e.message, UserInfoModel::class.java)?.let {
                onResponse(it, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (error: Exception) {
            Logger.e(error.message.toString())
        }

        Logger.t("HMRequest").e(Date().toString() + "\n" + method + "\n" + fullUrl + headerLog + "\n" + e + "\n" + e.message)
        try {
            // Wrapped in try so that a failure while parsing or showing the error is only logged.
            val errorMsg = HMRequest.parse.parseError(url, e)
            hostActivity?.let { act ->
                if (!act.isFinishing && !act.isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage(act, errorMsg)
                    }
                    if (act is BaseActivity) {
                        act.cancelLoading()
                    }                }
            }
        } catch (err: Exception) {
            Logger.e(err.message.toString())
        }

    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            requestCall.hasResponse = true

            // When checkResult rejects the model, it is logged with the URL and headers and is
            // neither cached nor applied.
            if (!HMRequest.checkResult(needToastMsg, response, hostActivity)) {
                Logger.t("HMRequest").e("error\nurl:$fullUrl" + headerLog + "\n" + GsonUtil.instance.toJson(response))
                return
            }

            // Only accepted models reach the cache, keyed by the full URL.
            if (cache) Cacher.set(fullUrl, response)

            // With no host activity the user is applied at once; with one, only while it is
            // neither finishing nor destroyed. Both branches run the same steps.
            if (hostActivity == null) {
                // This cast throws for any model that is not a UserInfoModel; the catch below then
                // only logs it.
                val model = response as UserInfoModel
                logoActivity.showTipsSuccess(model.msg)
                App.instance.updateUser(model.data)
                logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.GONE
                logoActivity.goMain()
            } else if (!hostActivity.isFinishing && !hostActivity.isDestroyed) {
                val model = response as UserInfoModel
                logoActivity.showTipsSuccess(model.msg)
                App.instance.updateUser(model.data)
                logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.GONE
                logoActivity.goMain()
            }

        } catch (e: Exception) {
            // Exceptions are swallowed: the stack trace prints only in debug mode, and the message
            // is logged only when it is not empty.
            if (HMApp.debugMode) {
                e.printStackTrace()
            }
            if (!TextUtils.isEmpty(e.message))
                Logger.e("" + e.message)
        }

    }


}
