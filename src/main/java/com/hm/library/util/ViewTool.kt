/*
 * Adds 0.5 before truncating so the result rounds: 10 dp at density 2.75 gives 28.
 */
package com.hm.library.util

import android.content.Context

object ViewTool {
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
