/*
 * Drives the app update flow. checkVersion shows a VersionDialog when the version info carries a
 * download URL, and doUpdate downloads the APK, shows progress in a loading view, then opens the
 * package installer. Results go back through an integer callback: 0 when there is nothing to show,
 * -1 on failure, and 3 once the file is downloaded.
 */
package com.hm.cashbook.controller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.ui.view.dialog.VersionDialog
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.VersionModel
import com.hm.library.ui.resource.tiptoast.TipsToast
import com.hm.library.ui.resource.view.BaseDialog
import com.hm.library.util.FileProviderUtil
import com.orhanobut.logger.Logger
import java.io.File

object VersionController {

    /**
     * A null info object or empty url reports 0 at once. Otherwise the dialog is cancelable only
     * when force is exactly "0", so any other value, null included, makes the update mandatory.
     */
    fun checkVersion(context: Context, data: VersionModel.VersionInfo?, callback: (Int) -> Unit) {
        if (data == null || TextUtils.isEmpty(data.url)) {
            callback(0)
        } else {
            VersionDialog(context)
                    .builder
                    .setTitle(data.title)
                    .setName(data.version)
                    .setContent(data.note)
                    .setUrl(data.url)
                    .setCancelable(data.force == "0")
                    .setCallback(callback)
                    .show()
        }
    }

    /**
     * An empty or null url shows a warning toast and reports -1 without downloading. The loading
     * overlay appears only when context is a BaseActivity, so other contexts get no visible
     * progress.
     */
    fun doUpdate(context: Context, url: String?, isForce: Boolean = false, callback: (Int) -> Unit) {
        if (TextUtils.isEmpty(url)) {
            TipsToast.showTipsWarning("下载地址异常")
            callback(-1)
        } else {
            if (context is BaseActivity) {
                context.showLoading("下载中...", false, false)
            }

            // The non-null assertion holds because TextUtils.isEmpty returned false, which rules
            // out null.
            HMRequest.download(url!!, Path.Download_Apk, "update.apk", true, false, cancel = true,
                    progress = { progress: Int, file: File? ->
                        when {
                            // The download reports a progress of -1 on failure, a null file while
                            // it is still running, and the finished file once done.
                            progress == -1 -> {
                                if (context is BaseActivity) {
                                    context.cancelLoading()
                                }
                                // A forced update cannot be skipped, so a failure blocks the app
                                // with a dialog that cannot be dismissed and whose buttons both
                                // exit. A voluntary update just reports -1.
                                if (isForce) {
                                    BaseDialog(context, R.layout.v_my_base_dialog)
                                            .builder
                                            .create()
                                            .setTitle("更新失败")
                                            .setMessage("请重新更新，或到应用市场下载最新版本")
                                            .setCancelable(false)
                                            .setCanceledOnTouchOutside(false)
                                            .setOnLeftClickListener("退出", View.OnClickListener { App.instance.exit() })
                                            .setOnRightClickListener("前往市场", View.OnClickListener {
                                                try {
                                                    // Opens the store listing for this package. If
                                                    // nothing handles the market scheme, startActivity
                                                    // throws and a toast explains it, and the app exits
                                                    // either way.
                                                    val uri = Uri.parse("market://details?id=" + context.packageName)
                                                    val intent = Intent(Intent.ACTION_VIEW, uri)
                                                    context.startActivity(intent)
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                    TipsToast.showTipsWarning("您的手机上没有安装应用市场")
                                                }
                                                App.instance.exit()
                                            })
                                            .show()
                                } else {
                                    callback(-1)
                                }
                            }
                            file == null -> if (context is BaseActivity) {
                                // The overlay is rebuilt on each progress tick to show the current
                                // percentage, for example 42% when progress is 42.
                                context.showLoading("下载中...\n${progress}%", false, false)
                            }
                            else -> {
                                if (context is BaseActivity) {
                                    context.cancelLoading()
                                }
                                // The caller receives 3 before the installer is launched, so it
                                // learns the download finished even if install fails.
                                callback(3)
                                install(context, file)
                            }
                        }
                    }
            )
        }
    }

    /**
     * Returns true once startActivity accepts the intent, and false when building or starting the
     * intent throws.
     */
    private fun install(context: Context, file: File): Boolean {
        try {
            val apkIntent = Intent(Intent.ACTION_VIEW)
            // NEW_TASK lets the installer start from a context that is not an Activity.
            apkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            FileProviderUtil.setIntentDataAndType(context, apkIntent, "application/vnd.android.package-archive", file)
            try {
                Logger.e("${apkIntent.data}")
            } catch (e: Exception) {
            }
            context.startActivity(apkIntent)
            return true
        } catch (e: Exception) {
            Logger.e(e.message.toString())
        }
        return false
    }
}
