/*
 * Styles itself entirely in the constructor with a state-list background of three rounded
 * rectangles, white centred text, and default padding when none is given.
 */
package com.hm.library.ui.resource.round

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** A text button on a green rounded-corner background; darker while pressed, grey when disabled. */
class RoundCornerBorderButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        val density = resources.displayMetrics.density
        // 5dp converted to pixels, which gives 15px at density 3.
        val radius = 5 * density
        fun shape(color: Int) = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
        background = StateListDrawable().apply {
            // StateListDrawable uses the first state that matches. The disabled look therefore
            // wins over pressed, and the empty state set, added last, is the fallback.
            addState(intArrayOf(-android.R.attr.state_enabled), shape(Color.parseColor("#bfbfbf")))
            addState(intArrayOf(android.R.attr.state_pressed), shape(Color.parseColor("#3f9e77")))
            addState(intArrayOf(), shape(Color.parseColor("#56c395")))
        }
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // Padding from XML or a style is kept. Only when the top and bottom padding are both 0
        // does the view get 10dp on every side, which is 30px at density 3.
        if (paddingTop == 0 && paddingBottom == 0) {
            val pad = (10 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }
    }
}
