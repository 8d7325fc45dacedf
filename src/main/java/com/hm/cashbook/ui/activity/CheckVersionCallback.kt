/*
 * Handles the response of a version-check request and turns it into a call to
 * VersionController.checkVersion, whose download handler later calls callback(true).
 * parseNetworkResponse reads the body as a PGYVersionModel. onResponse caches the model when
 * checkResult accepts it, then starts the version check. onError first tries to read the exception
 * message as version data and reroutes it to onResponse. Otherwise it shows the error on a live
 * activity and calls callback directly. A null activity still proceeds, while a finishing or
 * destroyed one is skipped.
 */
package com.hm.cashbook.ui.activity

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.hm.cashbook.controller.VersionController
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.PGYVersionModel
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Response
import java.util.Date

/**
 * 版本检测网络回调
 */
class CheckVersionCallback(val call: RequestCall, val method: Method, val fullUrl: String, val headerLog: String,
                           val url: String, val activity: Activity?,
                           val needToastMsg: Boolean, val needCallBack: Boolean, val cache: Boolean, val logoActivity: LogoActivity,
                           val callback: (Boolean) -> Unit) : Callback<HMModel>() {

    /**
     * Reads the body once, logs it both raw and as formatted JSON, and parses it; any read or
     * parse failure is only logged and null is returned.
     */
    override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
        var model: HMModel? = null
        try {
            val json = response.body()?.string()
            Logger.t("HMRequest").w(json.toString())
            Logger.t("HMRequest").json(json.toString())
            model = Gson().fromJson(json, PGYVersionModel::class.java)
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        return model
    }

    override fun onError(c: Call, e: Exception, id: Int) {
        // Set before any branch, so both the rerouted path and the plain error path mark the call
        // as answered.
        call.hasResponse = true
        // 错误信息可能本身就是版本数据，能解析则按正常返回处理
        try {
            // Gson returns null for a null message, which falls through to the plain error
            // handling below.
            val result = Gson().fromJson(e.message, PGYVersionModel::class.java)
            if (result != null) {
                // Returning here means an error that parses as version data never shows the error
                // toast or calls callback from this method.
                onResponse(result, id)
                Logger.t("HMRequest").e("onError : ${e.message}")
                return
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        Logger.t("HMRequest").e(
            "${Date()}\n${method}\n$fullUrl$headerLog\n$e"
                    + "\n${e.message}"
        )
        try {
            // The try block is separate, so a failure while building or showing the message still
            // reaches the callback check below.
            val message = HMRequest.parse.parseError(url, e)
            activity?.apply {
                if (!isFinishing && !isDestroyed) {
                    if (needToastMsg) {
                        HMRequest.showMessage(this, message)
                    }

                    if (this is BaseActivity) cancelLoading()
                }
            }
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }

        // Uses the same liveness rule as above: a null activity still gets the callback, but a
        // finishing or destroyed one does not.
        if (needCallBack && (activity == null || (!(activity.isFinishing) && !(activity.isDestroyed)))) callback(true)
    }

    override fun onResponse(response: HMModel, id: Int) {
        try {
            call.hasResponse = true
            // This result only decides caching and logging, because the version check also runs in
            // the else branch when needCallBack is set.
            val bln = HMRequest.checkResult(
                needToastMsg, response, activity
            )
            if (bln) {
                if (cache)
                    Cacher.set(fullUrl, response)

                // Because apply returns the activity, the elvis branch runs only when activity is
                // null; a finishing activity does nothing, so callback is never reached.
                activity?.apply {
                    if (!isFinishing && !isDestroyed) {

                        VersionController.checkVersion(
                            logoActivity,
                            (response as PGYVersionModel).data?._versionInfo,
                            CheckVersionDownloadHandler(this@CheckVersionCallback)
                        )
                    }
                } ?: VersionController.checkVersion(  //Activity为空处理
                    logoActivity,
                    (response as PGYVersionModel).data?._versionInfo,
                    CheckVersionDownloadHandler(this)
                )
            } else {
                Logger.t("HMRequest").e(
                    "error\nurl:$fullUrl$headerLog\n${GsonUtil.instance.toJson(response)}"
                )
                // Without needCallBack, a rejected result ends here and callback is never called.
                if (needCallBack)
                    activity?.apply {
                        if (!isFinishing && !isDestroyed) {

                            VersionController.checkVersion(
                                logoActivity,
                                (response as PGYVersionModel).data?._versionInfo,
                                CheckVersionDownloadHandler(this@CheckVersionCallback)
                            )
                        }
                    } ?: VersionController.checkVersion(     //Activity为空处理
                        logoActivity,
                        (response as PGYVersionModel).data?._versionInfo,
                        CheckVersionDownloadHandler(this)
                    )
            }
        } catch (e: Exception) {
            // Any exception, including a failed cast when the response is not a PGYVersionModel,
            // is only logged, and callback is not invoked.
            if (HMApp.debugMode) e.printStackTrace()
            if (!TextUtils.isEmpty(e.message)) Logger.e("" + e.message)
        }

    }
}
