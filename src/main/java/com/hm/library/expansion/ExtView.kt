package com.hm.library.expansion

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * 获取焦点并弹出软键盘
 */
fun View.showSoftInput() {
    isFocusable = true
    isFocusableInTouchMode = true
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}
