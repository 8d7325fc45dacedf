package com.hm.cashbook.ui.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.hm.cashbook.R
import com.hm.cashbook.controller.VersionController

/**
 * The update dialog: title, version and release notes. "稍后更新" (only when cancelable) closes it
 * and calls callback(1); "立即更新" closes it and starts the download through
 * VersionController.doUpdate, forced when the dialog is not cancelable.
 */
class VersionDialog(private val context: Context) {

    val builder: Builder by lazy { Builder() }

    inner class Builder {
        private var title: String? = null
        private var name: String? = null
        private var content: String? = null
        private var url: String? = null
        private var cancelable = true
        private var callback: (Int) -> Unit = {}

        fun setTitle(title: String?) = apply { this.title = title }
        /** The new version's number, shown as "v<version>". */
        fun setName(name: String?) = apply { this.name = name }
        fun setContent(content: String?) = apply { this.content = content }
        fun setUrl(url: String?) = apply { this.url = url }
        /** false makes the update forced: no "later" button and no way to close the dialog. */
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCallback(callback: (Int) -> Unit) = apply { this.callback = callback }

        fun show(): Dialog {
            val root = LayoutInflater.from(context).inflate(R.layout.hm_dialog_version, null)
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(root)
            dialog.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setLayout((context.resources.displayMetrics.widthPixels * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(false)

            root.findViewById<TextView>(R.id.hm_version_title).text = if (title.isNullOrEmpty()) "发现新版本" else title
            root.findViewById<TextView>(R.id.hm_version_name).apply {
                text = "v$name"
                visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            root.findViewById<TextView>(R.id.hm_version_content).apply {
                text = content
                visibility = if (content.isNullOrEmpty()) View.GONE else View.VISIBLE
                movementMethod = ScrollingMovementMethod()
            }
            root.findViewById<TextView>(R.id.hm_version_later).apply {
                visibility = if (cancelable) View.VISIBLE else View.GONE
                setOnClickListener {
                    dialog.dismiss()
                    callback(1)
                }
            }
            root.findViewById<TextView>(R.id.hm_version_update).setOnClickListener {
                dialog.dismiss()
                VersionController.doUpdate(context, url, !cancelable, callback)
            }
            // Closing a cancelable dialog with back counts as "later".
            dialog.setOnCancelListener { callback(1) }
            dialog.show()
            return dialog
        }
    }
}
