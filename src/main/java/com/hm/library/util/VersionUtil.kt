/*
 * Drives an app-update flow. show checks that the version has a non-empty URL, then either asks
 * the user through a dialog or goes straight to update. update downloads the APK and, when the
 * download ends, runs the caller's install callback or falls back to a browser. init must run
 * first, because it sets the notification manager that update clears. The dialog, progress counter
 * and manager are held in this object, so one flow's state is shared by every caller.
 */
package com.hm.library.util

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.hm.library.app.HMApp
import com.hm.library.app.IAPP
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.http.HMRequest
import com.hm.library.http.HttpResponse
import com.hm.library.http.VersionModel
import com.hm.library.ui.resource.view.BaseDialog
import java.io.File

object VersionUtil {
    private var context: Context? = null
    private var nm: NotificationManager? = null
    private var builder: Notification.Builder? = null
    private var notification: Notification? = null
    private var notificationId : Int = 224
    /**
     * Last dialog built; show cancels it before building a new one, so at most one update dialog
     * stays open.
     */
    private var dialog:  BaseDialog.Builder? = null
    private var appName : String = ""
    private var currentProgress = -1
    fun init(context: Context){
        nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.context = context
        appName = DeviceInfoUtil.getAppName(context)
    }
    fun show(act: BaseActivity, version: VersionModel.VersionInfo?, showDialog: Boolean, showLoading: Boolean, showNotification: Boolean = false, installOnFinished: Boolean = true, browserOnFailed: Boolean = true, response: HttpResponse<File>? = null, startInstanll : () -> Unit ){
        // A null version, a null URL or an empty URL makes show do nothing at all.
        version?.url?.isEmpty()?.let {
            if (!it) {
                if (showDialog) {
                    dialog?.cancel()
                    dialog = BaseDialog(act).builder.create(version.title , version.note )
                    dialog?.setLeft(true)
                    dialog?.setIstitle(true)
                    // Forced update ("1"): the left button exits the app, and the dialog cannot be
                    // dismissed with back, so only exit or update remain.
                    if (version.force == "1") {
                        dialog?.setOnLeftClickListener("退出APP", View.OnClickListener { (HMApp.instance as IAPP).exit() } )
                    }else{
                        dialog?.setOnLeftClickListener("稍后更新")
                    }
                    dialog?.setOnRightClickListener("立即更新", View.OnClickListener { update(act, version, showLoading, showNotification,installOnFinished,browserOnFailed,response,startInstanll) })
                    dialog?.setCancelable(version.force != "1")
                    dialog?.setCanceledOnTouchOutside(false)
                    dialog?.show()
                }else{
                    update(act, version, showLoading,showNotification,installOnFinished,browserOnFailed,response,startInstanll)
                }
            }
        }
    }
    fun update(act: BaseActivity, version: VersionModel.VersionInfo, showLoading: Boolean, showNotification: Boolean = false, installOnFinished: Boolean = true, browserOnFailed: Boolean = true, response: HttpResponse<File>? = null, startInstanll : () -> Unit){
        // Reset at the start of every download, since the counter is object-level state shared
        // between calls.
        currentProgress = -1
        if (showLoading) act.showLoading("新版本下载中..." ,false, false)
        // The APK is saved under Path.Download_Apk as update.apk; the trailing lambda receives
        // both progress ticks and the final result.
        HMRequest.download(version.url!!, Path.Download_Apk, "update.apk", true, false, act,true,0,false, { progress: Int, file: File? ->
            // 下载结束（有文件或 -1）：成功则安装，失败则改用浏览器下载
            if (progress != -1 && file == null) return@download
            // Past the early return only the final callback gets here, so the loading overlay and
            // notification are cleared before either outcome rather than on each progress tick.
            if (showLoading) act.cancelLoading()
            if (showNotification) nm?.cancel(notificationId)
            if (file != null) {
                // startInstanll takes no arguments, so it receives nothing about the downloaded
                // file.
                if (installOnFinished) startInstanll()
            } else if (browserOnFailed) {
                // A failed download hands the same URL to a browser chooser.
                openBrowser(act, version.url!!)
            }
        })
    }

    /***
     * 打开浏览器下载
     */
    fun openBrowser(context: Context, url: String){
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            // If no app can open the URL, nothing is shown; any exception from starting the
            // chooser is swallowed.
            if (intent.resolveActivity(context.packageManager) != null){
                context.startActivity(Intent.createChooser(intent, "请选择下载方式"));
            }
        }catch (e: Exception){
        }
    }
}
