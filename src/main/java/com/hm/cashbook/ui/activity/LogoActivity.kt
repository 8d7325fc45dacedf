/*
 * Launch screen that shows the app version, asks for runtime permissions and checks for updates
 * when data loads. It also lets one form switch between login, register and forgot-password modes.
 * Clicks on three buttons either switch the mode through switchType or submit through doSubmit,
 * which validates with doCheck and sends an OkHttpUtils request handled by SubmitCallback.
 * checkVersion calls either an external update-check API or the app's own server, chosen by
 * App.checkPGYUpdate, and passes the caller's Boolean callback on to the response handler. The
 * currentType field is shared state read by doCheck and doSubmit, and the static instance points
 * at this screen until it is destroyed.
 */
package com.hm.cashbook.ui.activity

import android.Manifest
import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.app.AppConfig
import com.hm.cashbook.app.AppData
import com.hm.cashbook.http.HttpUrl
import com.hm.library.app.Config
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseLogoActivity
import com.hm.library.expansion.isEmail
import com.hm.library.expansion.length
import com.hm.library.expansion.showSoftInput
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.ui.resource.material.MaterialTextView
import com.hm.library.ui.resource.round.RoundCornerBorderButton
import com.hm.library.util.DeviceInfoUtil
import com.orhanobut.logger.Logger
import com.rengwuxian.materialedittext.MaterialEditText
import java.util.Date

/**
 * Logo启动页，处理登录、注册、忘记密码的页面交互的逻辑
 */
class LogoActivity : BaseLogoActivity() {

    /**
     * Sets the page flags that the base class reads, with double-click-to-exit on and swipe-back
     * off. instance is set here and cleared in onDestroy.
     */
    override fun setUIParams() {
        fitSystemWindows = false
        swipeBack = false
        layoutResID = R.layout.activity_logo
        doubleClickToExit = true
        instance = this

        //增减需要动态申请的权限列表
        permissions = arrayListOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_PHONE_STATE
            , Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    /**
     * Shows the version name with a "v" prefix, so a version name of 1.2.0 shows as "v1.2.0".
     * bindClicker sends the three buttons to onClick before the base class finishes its own setup.
     */
    override fun initUI() {
        findViewById<TextView>(R.id.tv_version).text = "v" + DeviceInfoUtil.getVersionName(this)
        bindClicker(R.id.btn_forget, R.id.btn_register, R.id.btn_login)
        super.initUI()
    }

    /**
     * The version check runs first, and TokenCheckCallback is given as its Boolean completion
     * callback.
     */
    override fun loadData() {
        checkVersion(TokenCheckCallback(this))
    }

    /**
     * 切换的类型
     */
    private var currentType = Type.Login

    /**
     * Stores the new mode, then shows or hides the password, repeat-password and email fields for
     * it. v_shade is visible only in Register and Forget. The password and email fields are
     * cleared on every switch, but the account field is kept. ed_id's hint is set only in Login
     * and Register, so Forget keeps whatever hint was there before.
     */
    private fun switchType(type: Type) {
        currentType = type
        when (currentType) {
            Type.Login -> {
                findViewById<View>(R.id.v_shade).visibility = View.GONE
                findViewById<MaterialEditText>(R.id.ed_pwd).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_repwd).visibility = View.GONE
                findViewById<MaterialEditText>(R.id.ed_email).visibility = View.GONE
                findViewById<MaterialEditText>(R.id.ed_id).hint = "请输入账号"
                //
                findViewById<MaterialTextView>(R.id.btn_forget).text = "忘记密码"
                findViewById<MaterialTextView>(R.id.btn_register).text = "注册新用户"
                findViewById<RoundCornerBorderButton>(R.id.btn_login).text = "登录"
            }
            Type.Register -> {
                findViewById<View>(R.id.v_shade).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_pwd).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_repwd).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_email).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_id).hint = "请输入账号"
                findViewById<MaterialEditText>(R.id.ed_email).hint = "选填，找回密码的邮箱"
                //
                findViewById<MaterialTextView>(R.id.btn_forget).text = "忘记密码"
                findViewById<MaterialTextView>(R.id.btn_register).text = "返回"
                findViewById<RoundCornerBorderButton>(R.id.btn_login).text = "注册"
            }
            Type.Forget -> {
                currentType = Type.Forget
                findViewById<View>(R.id.v_shade).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_pwd).visibility = View.GONE
                findViewById<MaterialEditText>(R.id.ed_repwd).visibility = View.GONE
                findViewById<MaterialEditText>(R.id.ed_email).visibility = View.VISIBLE
                findViewById<MaterialEditText>(R.id.ed_email).hint = "注册时填写的邮箱"
                //
                findViewById<MaterialTextView>(R.id.btn_forget).text = "返回"
                findViewById<MaterialTextView>(R.id.btn_register).text = "注册新用户"
                findViewById<RoundCornerBorderButton>(R.id.btn_login).text = "发送邮件"
            }
        }

        //clear
        findViewById<MaterialEditText>(R.id.ed_pwd).text?.clear()
        findViewById<MaterialEditText>(R.id.ed_repwd).text?.clear()
        findViewById<MaterialEditText>(R.id.ed_email).text?.clear()
    }

    /**
     * Checks run in order: account, password match (Register only), email, then password length.
     * The first failure shows a warning, clears the failing field and returns false, so later
     * checks do not run.
     */
    private fun doCheck(): Boolean {
        // Spaces are removed before the length check, so "ab cd" becomes "abcd" and passes the
        // 4-to-18 range stated in the warning.
        var temp = findViewById<MaterialEditText>(R.id.ed_id).text.toString().replace(" ", "")
        if (TextUtils.isEmpty(temp) || !temp.length(4, 18)) {
            showTipsWarning("账号长度为4~18位")
            findViewById<MaterialEditText>(R.id.ed_id).text?.clear()
            findViewById<MaterialEditText>(R.id.ed_id).showSoftInput()
            return false
        } else {
            // Writes the stripped account back into the field, because doSubmit reads the account
            // from the field and not from temp.
            findViewById<MaterialEditText>(R.id.ed_id).setText(temp)
        }

        temp = findViewById<MaterialEditText>(R.id.ed_pwd).text.toString()
        val email = findViewById<MaterialEditText>(R.id.ed_email).text.toString().replace(" ", "")
        if (currentType == Type.Register) {
            if (findViewById<MaterialEditText>(R.id.ed_repwd).text.toString() != temp) {
                showTipsWarning("两次密码不一致")
                findViewById<MaterialEditText>(R.id.ed_pwd).text?.clear()
                findViewById<MaterialEditText>(R.id.ed_repwd).text?.clear()
                return false
            }
        }
        // Email is required in Forget. In the other modes it is checked only when something was
        // typed, so an empty email passes in Login, while "abc" fails in Register.
        if ((currentType == Type.Forget || !TextUtils.isEmpty(email)) && !email.isEmail()) {
            showTipsWarning("邮箱格式不正确")
            findViewById<MaterialEditText>(R.id.ed_email).text?.clear()
            return false
        }
        // Password length is always checked in Login and Register. In Forget it is checked only if
        // the field is non-empty, and switchType hides and clears that field. Unlike the account,
        // the password keeps its spaces.
        if ((currentType != Type.Forget || !TextUtils.isEmpty(temp)) && !temp.length(6, 18)) {
            showTipsWarning("密码长度为6～18位")
            findViewById<MaterialEditText>(R.id.ed_pwd).text?.clear()
            return false
        }
        return true
    }

    /**
     * 执行提交
     */
    private fun doSubmit() {
        //检查通过再发起请求
        if (!doCheck()) return

        //准备额外的参数
        val params = App.instance.createParams()
        // Params start from App.instance.createParams. The account is always added, but password
        // and email are added only when non-empty, so Login sends no email key when the field is
        // blank.
        findViewById<MaterialEditText>(R.id.ed_id).let {
            params["account"] = it.text.toString()
        }
        findViewById<MaterialEditText>(R.id.ed_pwd).let {
            if (TextUtils.isEmpty(it.text)) return@let
            params["password"] = it.text.toString()
        }
        findViewById<MaterialEditText>(R.id.ed_email).let {
            if (TextUtils.isEmpty(it.text)) return@let
            params["email"] = it.text.toString()
        }

        // Forget passes validation but then returns after the warning, so no request is sent in
        // that mode.
        var url = HttpUrl.user_login

        //根据类型选择地址
        when (currentType) {
            Type.Login -> {
                url = HttpUrl.user_login
            }
            Type.Register -> {
                url = HttpUrl.user_register
            }
            Type.Forget -> {
                showTipsWarning("功能开发中")
                return
            }
        }

        //关联的Activity实例对象，在关闭activity时终止请求
        val activity: Activity = this
        // Method, headers, toast and callback flags come from the shared HMRequest settings, so
        // this request follows the library's global setup.
        val method = HMRequest.method
        val header = HMRequest.header
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses a plain get builder. Every other method uses a post builder, which is flagged
        // as JSON only for Method.POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drops the last character of the header log. With header a=1 the text "\nheader:a=1&"
        // becomes "\nheader:a=1"; with no headers, "\nheader:" loses its colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        //日志中不输出密码
        val fullURL = HMRequest.getFullURL(url, params.filterKeys { it != "password" })
        // The logged URL is built from params without "password", so the password is not written
        // to the log.
        Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)
        // The built call gets the shared timeouts. Then it is added to the activity's request list
        // so the activity can stop it when it closes, and finally it is executed with
        // SubmitCallback.
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        //登记到页面的请求列表，先移除已经响应的请求
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            // Any exception while updating the list is swallowed, so the request is still sent
            // even if registration fails.
            try {
                val list = activity.hmRequstCallList
                // Walks the list from the end so that removeAt does not shift entries that have
                // not been checked yet.
                for (i in list.size - 1 downTo 0) {
                    if (list[i].hasResponsed()) {
                        list.removeAt(i)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        //发出登录或者注册请求
        call.execute(SubmitCallback(call, method, fullURL, headerLog, url, activity, needToastMSG, needCallBack, false, this), 0)
    }

    //=========实现检查更新================begin
    private fun checkVersion(callback: (Boolean) -> Unit = {}) {
        // The external branch adds the API and app keys plus the current version name to the
        // params and always uses POST.
        if (App.checkPGYUpdate) {
            //准备额外的参数
            val params = App.instance.createParams()
            params["_api_key"] = AppConfig.PGY_Api_Key
            params["appKey"] = AppConfig.PGY_App_Key
            params["buildVersion"] = DeviceInfoUtil.getVersionName(this)

            // The host comes from Config.Host when it is set; otherwise the fixed host is used,
            // and "/apiv2/app/check" is appended.
            val url = (Config.Host ?: "https://www.pgyer.com") + "/apiv2/app/check"
            //请求的方式
            val method = Method.POST
            //关联的Activity实例对象，在关闭activity时终止请求
            val activity: Activity = this
            val header = HMRequest.header
            val needToastMSG = HMRequest.baseNeedToastMSG
            // method is fixed to POST here, so this always takes the non-JSON post builder.
            val builder = when (method) {
                Method.GET -> OkHttpUtils.get()
                else -> OkHttpUtils.post(method == Method.POST_JSON)
            }
            for (key in params.keys) {
                builder.addParams(key, params[key].toString())
            }
            var headerLog = "\nheader:"
            for (key in header.keys) {
                builder.addHeader(key, header[key])
                headerLog += key + "=" + header[key] + "&"
            }
            headerLog = headerLog.substring(0, headerLog.length - 1)
            builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
            //日志中不输出api key
            val fullURL = HMRequest.getFullURL(url, params.filterKeys { it != "_api_key" })
            // The logged URL leaves out "_api_key", but the request itself still sends it.
            Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)
            val call = builder.url(url).build()
            call.connTimeOut(HMRequest.connTimeOut)
            call.readTimeOut(HMRequest.readTimeOut)
            call.writeTimeOut(HMRequest.writeTimeOut)
            //登记到页面的请求列表，先移除已经响应的请求
            if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
                try {
                    val list = activity.hmRequstCallList
                    for (i in list.size - 1 downTo 0) {
                        if (list[i].hasResponsed()) {
                            list.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
            // CheckVersionCallback receives the caller's callback, so loadData's
            // TokenCheckCallback runs from there.
            call.execute(CheckVersionCallback(call, method, fullURL, headerLog, url, activity, needToastMSG, true, false, this, callback), 0)
        } else {
            // The server branch uses the shared HMRequest.params and method instead of
            // createParams. Its call is not added to the activity's request list.
            val url = HttpUrl.version_check
            val params = HMRequest.params
            val method = HMRequest.method
            val header = HMRequest.header
            val needToastMSG = HMRequest.baseNeedToastMSG
            val builder = when (method) {
                Method.GET -> OkHttpUtils.get()
                else -> OkHttpUtils.post(method == Method.POST_JSON)
            }
            for (key in params.keys) {
                builder.addParams(key, params[key].toString())
            }
            var headerLog = "\nheader:"
            for (key in header.keys) {
                builder.addHeader(key, header[key])
                headerLog += key + "=" + header[key] + "&"
            }
            headerLog = headerLog.substring(0, headerLog.length - 1)
            builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
            // Every param is included in the logged URL here, since nothing is filtered out.
            val fullURL = HMRequest.getFullURL(url, params)
            Logger.t("HMRequest").w(Date().toString() + "\n" + method + "\nurl:" + fullURL + headerLog)
            val call = builder.url(url).build()
            call.connTimeOut(HMRequest.connTimeOut)
            call.readTimeOut(HMRequest.readTimeOut)
            call.writeTimeOut(HMRequest.writeTimeOut)
            call.execute(CheckVersionServerCallback(call, method, fullURL, headerLog, url, this, needToastMSG, true, false, this, callback), 0)
        }
    }
    //=========实现检查更新================end

    fun goMain() {
        //加载配置文件，完成后进入主页
        AppData.loadConfig(GoMainCallback(this, System.currentTimeMillis()))
    }

    /**
     * Each toggle button enters its mode, or goes back to Login if that mode is already active.
     * For example, from Login, btn_forget goes to Forget, and pressing it again returns to Login.
     * From Forget, btn_register goes straight to Register.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_forget -> {
                switchType((currentType != Type.Forget).then(Type.Forget) ?: Type.Login)
            }
            R.id.btn_register -> {
                switchType((currentType != Type.Register).then(Type.Register) ?: Type.Login)
            }
            R.id.btn_login -> {
                doSubmit()
            }
        }
    }

    /**
     * The identity check means an older screen being destroyed cannot clear an instance that a
     * newer LogoActivity has already replaced.
     */
    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * The three form modes that currentType can hold, which decide the visible fields, the checks
     * in doCheck and the submit URL.
     */
    enum class Type {
        Login, Register, Forget
    }

    /**
     * instance is set in setUIParams and cleared in onDestroy only when it still refers to the
     * destroyed activity.
     */
    companion object {
        var instance: LogoActivity? = null
    }

}
