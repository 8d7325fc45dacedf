/*
 * Builds a modal alert from an inflated layout. The lazily created Builder owns one Dialog and the
 * views it finds by id, and each setter edits those views and returns the Builder so calls can
 * chain. The window is sized once in init, and the setters may run in any order before show. When
 * neither button was bound, show adds a lone default right button and then decides the divider.
 * Every bound button dismisses the dialog before calling its own listener.
 */
package com.hm.library.ui.resource.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.hm.library.R

/**
 * A centred alert built from [layoutResId], which holds tv_title, tv_message, btn_left and
 * btn_right (and optionally v_btn_divider). Use it through [builder]:
 * `BaseDialog(ctx).builder.create("title", "message").setOnRightClickListener("OK").show()`.
 */
class BaseDialog(private val context: Context, private val layoutResId: Int = R.layout.v_my_base_dialog) {

    /**
     * Created on first access and then reused, so all calls through builder on one BaseDialog
     * share a single Dialog and its views.
     */
    val builder: Builder by lazy { Builder() }

    inner class Builder {
        val dialog: Dialog = Dialog(context)
        private val root: View = LayoutInflater.from(context).inflate(layoutResId, null)
        /**
         * A lookup yields null when the layout lacks the id. Every use goes through a safe call,
         * so a missing view is skipped rather than failing.
         */
        private val tvTitle: TextView? = root.findViewById(R.id.tv_title)
        private val tvMessage: TextView? = root.findViewById(R.id.tv_message)
        private val btnLeft: TextView? = root.findViewById(R.id.btn_left)
        private val btnRight: TextView? = root.findViewById(R.id.btn_right)
        private val divider: View? = root.findViewById(R.id.v_btn_divider)
        private var hasLeft = false
        private var hasRight = false

        init {
            // Must come before setContentView, because a window feature requested after content is
            // added throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(root)
            dialog.window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Uses 80% of the screen width, truncated: a 1080 px screen gives 864 px. The
                // height wraps the content.
                it.setLayout((context.resources.displayMetrics.widthPixels * 0.8f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        fun create(): Builder = this

        fun create(title: String?, message: String?): Builder = setTitle(title).setMessage(message)

        fun setTitle(title: String?): Builder {
            tvTitle?.text = title
            // A null or empty title is set to GONE and frees its space; any other text makes it
            // visible.
            tvTitle?.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
            return this
        }

        fun setMessage(message: String?): Builder {
            tvMessage?.text = message
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            dialog.setCancelable(cancelable)
            return this
        }

        fun setCanceledOnTouchOutside(cancel: Boolean): Builder {
            dialog.setCanceledOnTouchOutside(cancel)
            return this
        }

        /** Shows the title line or hides it. */
        fun setIstitle(show: Boolean): Builder {
            tvTitle?.visibility = if (show) View.VISIBLE else View.GONE
            return this
        }

        /** true aligns the message to the left (for long notes), false centres it. */
        fun setLeft(left: Boolean): Builder {
            tvMessage?.gravity = if (left) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.CENTER
            return this
        }

        fun setOnLeftClickListener(text: String, listener: View.OnClickListener? = null): Builder {
            // Set even when the layout has no btn_left, so show still counts a left button and
            // adds no default.
            hasLeft = true
            bindButton(btnLeft, text, listener)
            return this
        }

        fun setOnRightClickListener(text: String, listener: View.OnClickListener? = null): Builder {
            hasRight = true
            bindButton(btnRight, text, listener)
            return this
        }

        private fun bindButton(button: TextView?, text: String, listener: View.OnClickListener?) {
            button ?: return
            button.text = text
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                // Dismisses first, so the listener runs with the dialog already closed; a null
                // listener only closes it.
                dialog.dismiss()
                listener?.onClick(it)
            }
        }

        fun show(): Builder {
            // With no button set, a single 确定 closes the dialog.
            if (!hasLeft && !hasRight) setOnRightClickListener("确定")
            // Decided after the default button may have been added. With both left and right bound
            // the divider is VISIBLE; with a single button it is GONE.
            divider?.visibility = if (hasLeft && hasRight) View.VISIBLE else View.GONE
            dialog.show()
            return this
        }

        fun cancel() {
            dialog.cancel()
        }
    }
}
