package com.hm.cashbook.app

import android.content.Context
import android.content.Intent
import com.hm.cashbook.controller.TTSController
import com.hm.cashbook.http.ExceptionInfo
import com.hm.cashbook.http.UserInfo
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import com.hm.library.http.HMRequest
import com.hm.library.util.DeviceInfoUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.VersionUtil

class App : HMApp(), IAPP {

    /**
     * 登录的用户，保存在本地，重启后仍在
     */
    var userInfo: UserInfo? = null

    val client = "android"

    val uid: String
        get() = userInfo?.id?.toString() ?: ""

    val uname: String
        get() = userInfo?.nickname ?: userInfo?.account ?: ""

    val ubio: String
        get() = userInfo?.bio ?: ""

    val uAvatar: String?
        get() = userInfo?.avatar

    override fun onCreate() {
        super.onCreate()
        instance = this
        HMRequest.parse = ExceptionInfo()
        userInfo = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, null)?.let {
            GsonUtil.instance.fromJson(it, UserInfo::class.java)
        }
        TTSController.init(this, debugMode)
        VersionUtil.init(this)
    }

    /**
     * 更新并保存用户，null 为清除
     */
    fun updateUser(user: UserInfo?) {
        userInfo = user
        val editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (user == null) editor.remove(KEY_USER) else editor.putString(KEY_USER, GsonUtil.instance.toJson(user))
        editor.apply()
    }

    override fun createParams(): HashMap<String, Any> = hashMapOf(
        "token" to (userInfo?.token ?: ""),
        "client" to client,
        "uid" to uid,
        "version" to DeviceInfoUtil.getVersionName(this),
        "versionCode" to DeviceInfoUtil.getVersionCode(this)
    )

    override fun createHeader(): HashMap<String, String> = hashMapOf(
        "token" to (userInfo?.token ?: ""),
        "client" to client,
        "version" to DeviceInfoUtil.getVersionName(this)
    )

    /**
     * 清除登录的用户，回到登录页；exit 为 true 时直接退出
     */
    override fun logout(exit: Boolean) {
        updateUser(null)
        if (exit) {
            exit()
            return
        }
        finishAll()
        startActivity(Intent(this, LogoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /**
     * 关闭所有页面
     */
    override fun exit() {
        finishAll()
    }

    companion object {
        lateinit var instance: App

        /**
         * 是否通过蒲公英（PGY）检查更新，否则用自己的服务器
         */
        var checkPGYUpdate = false

        private const val PREFS = "cashbook"
        private const val KEY_USER = "user"
    }
}
