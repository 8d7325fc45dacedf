/*
 * Reads this app's version name, version code and display label from the package manager; the two
 * version reads return an empty string or 0 on any exception.
 */
package com.hm.library.util

import android.content.Context

object DeviceInfoUtil {

    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getVersionCode(context: Context): Long = try {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    } catch (e: Exception) {
        0
    }

    fun getAppName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()
}
