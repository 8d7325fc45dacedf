/*
 * Receives a granted flag from the launch screen and exits the app when it is false. When it is
 * true and a stored token exists, the token is checked against the server, and otherwise the login
 * layout is shown. The request is assembled from the shared HMRequest settings and registered in
 * the activity's call list. It runs with an anonymous callback: parseNetworkResponse turns the
 * body into a UserInfoModel, and onResponse either refreshes the user and opens the main screen or
 * reveals the login layout. onError first tries to read the error text as a response, and falls
 * back to showing the login layout.
 */
package com.hm.cashbook.ui.activity

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.http.HttpUrl
import com.hm.cashbook.http.UserInfoModel
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger

import java.util.Date

import okhttp3.Call
import okhttp3.Response

/**
 * Implemented as a function type, so an instance can be passed wherever a (Boolean) -> Unit is
 * expected. logoActivity supplies both the login layout and goMain.
 */
internal class TokenCheckCallback(val logoActivity : LogoActivity):(Boolean)->Unit{


    override fun invoke(granted: Boolean) {
        if (!granted){
            App.instance.exit()
            return
        }
        val userInfo = App.instance.userInfo
        // A null userInfo or an empty token skips the network and goes straight to the else
        // branch.
        if (!TextUtils.isEmpty(userInfo?.token)){
            //获取链接
            val token_check = HttpUrl.token_check
            val context: Activity? = logoActivity
            val params = HMRequest.params
            val method = HMRequest.method
            val header = HMRequest.header
            val baseNeedToastMSG = HMRequest.baseNeedToastMSG
            val needCache = false
            //开始请求
            val builder = when (method) {
                // GET uses the get builder, and every other method posts, sending JSON only for
                // POST_JSON.
                Method.GET -> OkHttpUtils.get()
                else -> OkHttpUtils.post(method == Method.POST_JSON)
            }
            for (key in params.keys) {
                // Each value is sent as its toString(), so a null value becomes the text null.
                builder.addParams(key, params[key].toString())
            }
            var header_string = "\nheader:"
            for (key in header.keys) {
                builder.addHeader(key, header[key])
                header_string += key + "=" + header[key] + "&"
            }
            // Drops the last character, which is the trailing & when headers exist. With no
            // headers it drops the colon instead, leaving \nheader.
            header_string = header_string.substring(0, header_string.length - 1)
            builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
            val fullURL = HMRequest.getFullURL(token_check, params)
            Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + header_string)
            val call = builder.url(token_check).build()
            call.connTimeOut(HMRequest.connTimeOut)
            call.readTimeOut(HMRequest.readTimeOut)
            call.writeTimeOut(HMRequest.writeTimeOut)
            //记录请求，先清理已经有响应的请求
            if (context != null && context is BaseActivity) {
                // Only a live activity records the call. Any exception while pruning or adding is
                // swallowed, so the request still goes out.
                if (!context.isFinishing && !context.isDestroyed) {
                    try {
                        val hmRequstCallList = context.hmRequstCallList
                        // Walks from the end so a removal does not shift entries still to be
                        // checked. For example, with three calls, removing index 2 leaves 0 and 1
                        // in place.
                        for (i in hmRequstCallList.size - 1 downTo 0) {
                            if (hmRequstCallList[i].hasResponsed()) {
                                hmRequstCallList.removeAt(i)
                            }
                        }
                        context.hmRequstCallList.add(call)
                    } catch (e: Exception) {
                    }
                }
            }
            //添加请求完成后的动作
            val r = object : Callback<HMModel>() {

                override fun onResponse(response: HMModel, id: Int) {
                    try {
                        // Marked first so the pruning before a later request can drop this call.
                        call.setHasResponse(true)
                        // Both outcomes of checkResult lead to the same handling below, and a
                        // failed check only adds an error log.
                        val bl = HMRequest.checkResult(baseNeedToastMSG, response, context)
                        if (bl) {
                            if (needCache) {
                                Cacher.set(fullURL, response)
                            }
                            when {
                                context==null -> {
                                    // A response that is not a UserInfoModel makes this cast
                                    // throw, and the catch below only logs it.
                                    var res = response as UserInfoModel
                                    // hm_valid chooses between refreshing the stored user and
                                    // opening the main screen, or revealing the login layout.
                                    if (res.hm_valid){
                                        App.instance.updateUser(res.data)
                                        logoActivity.goMain()
                                    }else{
                                        logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                                    }
                                }
                                // A finishing or destroyed activity gets no UI change.
                                context.isFinishing || context.isDestroyed -> {}
                                else -> {
                                    var res = response as UserInfoModel
                                    if (res.hm_valid){
                                        App.instance.updateUser(res.data)
                                        logoActivity.goMain()
                                    }else{
                                        logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                                    }
                                }
                            }
                        } else {

                            Logger.t("HMRequest").e("error\nurl:" + fullURL + header_string + "\n" + GsonUtil.instance.toJson(response))
                            when {
                                context==null -> {
                                    var res = response as UserInfoModel
                                    if (res.hm_valid){
                                        App.instance.updateUser(res.data)
                                        logoActivity.goMain()
                                    }else{
                                        logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                                    }
                                }
                                context.isFinishing || context.isDestroyed -> {}
                                else -> {
                                    var res = response as UserInfoModel
                                    if (res.hm_valid){
                                        App.instance.updateUser(res.data)
                                        logoActivity.goMain()
                                    }else{
                                        logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The stack trace is printed only in debug mode, and the message is logged
                        // only when it is not empty.
                        if (HMApp.debugMode) {
                            e.printStackTrace()
                        }
                        if (!TextUtils.isEmpty(e.message)) {
                            Logger.e("" + e.message)
                        }
                    }

                }

                @Throws(Exception::class)
                override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                    try{
                        // A null body gives a null string, which Gson turns into a null model.
                        // Malformed JSON is caught and also yields null.
                        val string = response.body()?.string()
                        Logger.t("HMRequest").w("" + string)
                        Logger.t("HMRequest").json("" + string)
                        return Gson().fromJson(string, UserInfoModel::class.java)
                    }catch ( e : Exception){
                        Logger.e("" + e.message)
                        return null
                    }
                }

                override fun onError(c: Call, e: Exception, id: Int) {
                    // Marked before any parsing, so the call can be pruned even if the rest
                    // throws.
                    call.setHasResponse(true)
                    try{
                        // The exception message is tried as UserInfoModel JSON. If it parses, the
                        // error is handled exactly like a normal response and the method returns.
                        // If it is not JSON, the parse exception is logged and handling falls
                        // through.
                        val b = Gson().fromJson(e.message, UserInfoModel::class.java)
                        if (b != null){
                            onResponse(b, id)
                            Logger.t("HMRequest").e("onError : " + e.message)
                            return
                        }
                    }catch (ex :Exception){
                        Logger.e("" + ex.message)
                    }
                    Logger.t("HMRequest").e(Date().toString() + "\n" + method.toString() + "\n" + fullURL + header_string + "\n" + e + "\n" + e.message)
                    try{
                        // The parsed error text is shown only when toasts are enabled, and loading
                        // is cancelled on a BaseActivity. Both happen only while the activity is
                        // alive.
                        val errorMsg = HMRequest.parse.parseError(token_check,e)
                        if (context!=null && !context.isFinishing && !context.isDestroyed) {
                            if (baseNeedToastMSG){
                                HMRequest.showMessage.invoke(context,errorMsg)
                            }
                            if (context is BaseActivity){
                                context.cancelLoading()
                            }
                        }
                    }catch (ex : Exception){
                        Logger.e("" + ex.message)
                    }
                    when {
                        // After a real failure the login layout is shown, unless the activity is
                        // finishing or destroyed.
                        context == null -> logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                        !context.isFinishing && !context.isDestroyed -> logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
                    }
                }
            }
            // Nothing is sent until execute, whose callback r receives the response or the error.
            call.execute(r, 3)
        }else{
            // No saved token, so the user is asked to log in.
            logoActivity.findViewById<RelativeLayout>(R.id.layout_login).visibility = View.VISIBLE
        }
    }
}
