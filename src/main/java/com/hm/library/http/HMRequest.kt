package com.hm.library.http

import android.app.Activity
import android.content.Context
import com.google.gson.Gson
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import com.hm.library.base.BaseActivity
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.orhanobut.logger.Logger
import okhttp3.Call
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder

/**
 * 网络请求的默认设置与通用方法
 */
object HMRequest {
    /**
     * 接口成功时的 code
     */
    var code_success = 0
    var method = Method.POST
    var baseNeedCallBack = true
    var baseNeedToastMSG = true
    var connTimeOut = 15_000L
    var readTimeOut = 15_000L
    var writeTimeOut = 15_000L

    /**
     * 错误的解析与处理，应用可替换为自己的实现
     */
    var parse: HMExceptionInfo = BaseExceptionInfo()

    var showMessage: (Context, String?) -> Unit = { _, message -> TipsToast.showTipsWarning(message) }

    /**
     * 每个请求默认带的参数（由应用提供，含登录的 token）
     */
    val params: HashMap<String, Any>
        get() = (HMApp.instance as? IAPP)?.createParams() ?: HashMap()

    /**
     * 每个请求默认带的请求头
     */
    val header: HashMap<String, String>
        get() = (HMApp.instance as? IAPP)?.createHeader() ?: HashMap()

    /**
     * 拼上参数的完整地址，用于日志与缓存
     */
    fun getFullURL(url: String, params: Map<String, Any?>): String {
        if (params.isEmpty()) return url
        val query = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        return if (url.contains("?")) "$url&$query" else "$url?$query"
    }

    /**
     * 结果是否有效；无效时按需提示信息，并交给 parse 处理（如 token 失效）
     */
    fun checkResult(needToast: Boolean, model: HMModel, activity: Activity?): Boolean {
        if (model.hm_valid) return true
        if (needToast) {
            if (activity != null) showMessage(activity, model.hm_message) else TipsToast.showTipsWarning(model.hm_message)
        }
        if (model is BaseModel) parse.onError(model)
        parse.onError(model.hm_message)
        return false
    }

    /**
     * 用默认参数与请求头发起请求，结果解析为 T；失败时回调 null
     */
    inline fun <reified T : HMModel> go(url: String, params: Map<String, Any> = this.params, crossinline completion: (T?) -> Unit) {
        val builder = if (method == Method.GET) OkHttpUtils.get() else OkHttpUtils.post(method == Method.POST_JSON)
        for ((key, value) in params) builder.addParams(key, value.toString())
        for ((key, value) in header) builder.addHeader(key, value)
        builder.addHeader("User-Agent", HMApp.deviceInfo)
        Logger.t("HMRequest").w("$method\nurl:" + getFullURL(url, params))
        val call = builder.url(url).build()
        call.connTimeOut(connTimeOut).readTimeOut(readTimeOut).writeTimeOut(writeTimeOut)
        call.execute(object : Callback<T>() {
            override fun parseNetworkResponse(response: Response, id: Int): T? =
                Gson().fromJson(response.body()?.string(), T::class.java)

            override fun onError(call: Call, e: Exception, id: Int) {
                val model = try {
                    Gson().fromJson(e.message, T::class.java)
                } catch (ex: Exception) {
                    null
                }
                if (model != null) {
                    onResponse(model, id)
                    return
                }
                Logger.t("HMRequest").e("$url\n${e.message}")
                if (baseNeedToastMSG) TipsToast.showTipsWarning(parse.parseError(url, e))
                completion(null)
            }

            override fun onResponse(response: T, id: Int) {
                checkResult(baseNeedToastMSG, response, null)
                completion(response)
            }
        }, 0)
    }

    /**
     * 下载文件到 destFileDir/destFileName。progress 收到 (百分比, null) 表示进度，(100, 文件) 表示完成，(-1, null) 表示失败
     */
    fun download(
        url: String,
        destFileDir: String,
        destFileName: String,
        needToastMSG: Boolean = true,
        needCache: Boolean = false,
        activity: Activity? = null,
        cancel: Boolean = true,
        id: Int = 0,
        needLog: Boolean = false,
        progress: (Int, File?) -> Unit
    ) {
        val call = OkHttpUtils.get().url(url).build()
        if (cancel && activity is BaseActivity) activity.hmRequstCallList.add(call)
        call.execute(object : Callback<File>() {
            override fun parseNetworkResponse(response: Response, id: Int): File? {
                val dir = File(destFileDir)
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, destFileName)
                val body = response.body() ?: return null
                val total = body.contentLength()
                var sum = 0L
                var last = -1
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val len = input.read(buffer)
                            if (len == -1) break
                            output.write(buffer, 0, len)
                            sum += len
                            val percent = if (total > 0) (sum * 100 / total).toInt() else 0
                            if (percent != last) {
                                last = percent
                                OkHttpUtils.mainHandler.post { progress(percent, null) }
                            }
                        }
                    }
                }
                if (needLog) Logger.t("HMRequest").w("download $url -> ${file.absolutePath} ($sum)")
                return file
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                Logger.t("HMRequest").e("download $url\n${e.message}")
                if (needToastMSG) TipsToast.showTipsWarning(parse.parseError(url, e))
                progress(-1, null)
            }

            override fun onResponse(response: File, id: Int) {
                progress(100, response)
            }
        }, id)
    }
}
