/*
 * Configures an in-app web page screen on top of BaseWebActivity. setUIParams styles the screen
 * and sets a suffix carrying client, uid and token. getExtHeader supplies extra request headers.
 * checkParams closes the screen when no URL was passed.
 */
package com.hm.cashbook.ui.activity

import android.graphics.Color
import android.text.TextUtils

import com.hm.cashbook.app.App
import com.hm.library.base.BaseWebActivity
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.TextUtil
import com.orhanobut.logger.Logger

import java.util.HashMap

class WebActivity : BaseWebActivity() {
    override fun setUIParams() {
        super.setUIParams()
        statusBarBgColor = Color.WHITE
        statusBarDarkTheme = true
        needShowLoading = false
        indicatorColor = Color.parseColor("#ff41b8f3")
        closeIconRes = 8
        // With no user info, the token part of the suffix renders as the text null.
        suffix  = "client=${App.instance.client}&uid=${App.instance.uid}&token=${App.instance.userInfo?.token}"
    }

    override fun getExtHeader(): HashMap<String, String>? {
        var header = HashMap<String, String>()
        header.put("deviceType","android")
        header.put("appVersion",app_version)
        header.put("client",App.instance.client)
        header.put("uid",App.instance.uid)
        // The token header is added only when a non-empty token exists, unlike the suffix.
        if (!TextUtils.isEmpty(App.instance.userInfo?.token)){
            header.put("token","${App.instance.userInfo?.token}")
        }
        try{
            // A failure reading packageName is swallowed, and the header is simply left out.
            val appName = packageName
            header["appName"] = appName
        }catch (e:Exception){

        }
        // Joins the pairs as k=v with & only for the log line, and trims the trailing & whenever
        // any pair exists.
        var head = ""
        for (k in header.keys){
            head += k+"="+header[k]+"&"
        }
        if (head.length >0){
            head = head.substring(0,head.length-1)
        }
        Logger.e("header:" + head)
        return header
    }

    override fun checkParams(): Boolean {
        // A missing or empty URL extra finishes the activity and returns false. Otherwise an
        // optional title extra is applied, and the base checks decide the result.
        if (TextUtil.isEmpty(intent.getStringExtra(ArgumentUtil.URL)))
        {
            finish()
            return false
        }
        var title = intent.getStringExtra(ArgumentUtil.TITLE)
        if (!TextUtils.isEmpty(title)){
            setTitle(title)
        }
        return super.checkParams()
    }
}
