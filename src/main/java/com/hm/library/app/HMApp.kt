package com.hm.library.app

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import com.hm.library.util.DeviceInfoUtil
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

/**
 * 库的 Application 基类：记住实例与打开的页面
 */
abstract class HMApp : Application() {

    /**
     * 当前打开的页面，exit 时逐个关闭
     */
    val activities = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        instance = this
        Logger.addLogAdapter(object : AndroidLogAdapter() {
            override fun isLoggable(priority: Int, tag: String?) = debugMode
        })
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities.add(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    /**
     * 关闭所有页面
     */
    fun finishAll() {
        for (activity in ArrayList(activities)) {
            activity.finish()
        }
    }

    companion object {
        lateinit var instance: HMApp

        var debugMode = false

        /**
         * 请求头 User-Agent 中的设备信息
         */
        val deviceInfo: String
            get() = "${instance.packageName}/${DeviceInfoUtil.getVersionName(instance)} " +
                    "(Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
    }
}
