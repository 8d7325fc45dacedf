package com.hm.library.ui.resource.tiptoast

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.hm.library.app.HMApp

/**
 * Short toasts for tips. An empty or null message shows nothing; calls from a background thread
 * are posted to the main thread.
 */
object TipsToast {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun show(msg: String?) {
        if (msg.isNullOrEmpty()) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(HMApp.instance, msg, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(HMApp.instance, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    fun showTipsWarning(msg: String?) = show(msg)

    fun showTipsSuccess(msg: String?) = show(msg)
}
