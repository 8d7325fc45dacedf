/*
 * Builds the dialog window in code in builder(), collects the items, and creates their rows only
 * in show(). builder must run first, because setTitle and show use views it creates. The window is
 * transparent, pinned to the bottom-start corner and as wide as the screen. Together with root's
 * 8dp padding, this makes the rounded sheet and the cancel button float just above the bottom
 * edge.
 */
package com.hm.library.ui.resource.view

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A sheet of choices at the bottom of the screen with a 取消 button under them:
 * `ActionSheetDialog(ctx).builder().setTitle("...").addSheetItem("A", Color.BLACK) { which -> }.show()`.
 * A tap on an item closes the sheet, then calls its listener with the item's index counted from 1.
 */
class ActionSheetDialog(private val context: Context) {

    fun interface OnSheetItemClickListener {
        fun onClick(which: Int)
    }

    /**
     * Keeps one row's text, colour and listener until show builds the row.
     */
    private class SheetItem(val name: String?, val color: Int, val listener: OnSheetItemClickListener)

    private val density = context.resources.displayMetrics.density
    private val items = ArrayList<SheetItem>()
    private lateinit var dialog: Dialog
    private lateinit var tvTitle: TextView
    private lateinit var scrollView: ScrollView
    private lateinit var layoutContent: LinearLayout

    /**
     * Truncates instead of rounding, so 0.5dp at density 1.5 becomes 0px.
     */
    private fun dp(value: Float) = (value * density).toInt()

    /**
     * The sheet and the cancel button share 10dp rounded corners. Only the pressable version, used
     * for cancel, gets a grey pressed state.
     */
    private fun roundBackground(pressable: Boolean) = StateListDrawable().apply {
        fun shape(color: Int) = GradientDrawable().apply { cornerRadius = dp(10f).toFloat(); setColor(color) }
        if (pressable) addState(intArrayOf(android.R.attr.state_pressed), shape(Color.parseColor("#eeeeee")))
        addState(intArrayOf(), shape(Color.WHITE))
    }

    /**
     * Item rows use plain colour drawables, so their pressed grey fills the whole rectangular row
     * inside the sheet.
     */
    private fun pressBackground() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.parseColor("#eeeeee")))
        addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    }

    fun builder(): ActionSheetDialog {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        }
        val sheet = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = roundBackground(false)
        }
        tvTitle = TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(dp(15f), dp(12f), dp(15f), dp(12f))
            setTextColor(Color.parseColor("#8f8f8f"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            visibility = View.GONE
        }
        layoutContent = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scrollView = ScrollView(context).apply { addView(layoutContent) }
        sheet.addView(tvTitle)
        sheet.addView(scrollView)
        val cancel = TextView(context).apply {
            text = "取消"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            background = roundBackground(true)
            // Cancel only dismisses the dialog; no item listener is called.
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(sheet, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(cancel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50f)).apply { topMargin = dp(8f) })

        dialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(root)
            window?.let {
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                it.setGravity(Gravity.START or Gravity.BOTTOM)
                it.setLayout(context.resources.displayMetrics.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        return this
    }

    fun setTitle(title: String): ActionSheetDialog {
        tvTitle.text = title
        // An empty title hides the title row, which also removes the divider above the first item
        // when show runs.
        tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun addSheetItem(text: String?, color: Int, listener: OnSheetItemClickListener): ActionSheetDialog {
        items.add(SheetItem(text, color, listener))
        return this
    }

    private fun setSheetItems() {
        // Each show rebuilds every row, so showing the dialog again does not duplicate rows and
        // includes items added since the last show.
        layoutContent.removeAllViews()
        items.forEachIndexed { index, item ->
            if (index > 0 || tvTitle.visibility == View.VISIBLE) {
                // A divider goes before each row except the first, unless a visible title sits
                // above it. maxOf keeps the divider at least 1px when 0.5dp truncates to 0.
                layoutContent.addView(View(context).apply { setBackgroundColor(Color.parseColor("#e5e5e5")) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, dp(0.5f))))
            }
            // Captured per row, so each listener receives its own number.
            val which = index + 1
            layoutContent.addView(TextView(context).apply {
                text = item.name
                gravity = Gravity.CENTER
                setTextColor(item.color)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                background = pressBackground()
                setOnClickListener {
                    dialog.dismiss()
                    item.listener.onClick(which)
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50f)))
        }
        // Long lists scroll inside half of the screen.
        val lp = scrollView.layoutParams as LinearLayout.LayoutParams
        // The cutoff is 8 items. Up to 7 rows of 50dp wrap their content, while 8 or more are
        // capped at half the screen height.
        lp.height = if (items.size > 7) context.resources.displayMetrics.heightPixels / 2 else ViewGroup.LayoutParams.WRAP_CONTENT
        scrollView.layoutParams = lp
    }

    fun show() {
        setSheetItems()
        dialog.show()
    }
}
