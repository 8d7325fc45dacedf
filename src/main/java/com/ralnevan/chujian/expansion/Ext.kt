/*
 * Extension helpers: a pulse animation for any View, a Map lookup with a fallback value, and three
 * presets that set a BaseActivity's status bar, action bar and colour fields before the screen is
 * built.
 */
package com.ralnevan.chujian.expansion

import android.graphics.Color
import android.view.View
import com.hm.cashbook.R
import com.hm.library.base.BaseActivity

fun View.animScale(
    value: Float = 1.2f,
    duration: Long = 200,
    callback: () -> Unit = {}
) {
    try {
        // Each phase lasts duration, so a full pulse takes twice duration. The callback runs only
        // after the shrink back to scale 1 ends. Exceptions are swallowed, so after one the
        // callback may never run.
        animate().scaleX(value).scaleY(value)
            .withEndAction {
                try {
                    animate().scaleX(1f).scaleY(1f)
                        .setDuration(duration)
                        .withEndAction { callback() }
                        .start()
                } catch (e: Exception) {
                }
            }.setDuration(duration).start()
    } catch (e: Exception) {
    }
}

/**
 * containsKey is checked rather than testing get for null. A key present but mapped to null
 * reaches !!, which throws, is caught, and yields defaultValue.
 */
fun <K, V> Map<K, V>.get(key: K, defaultValue: V): V {
    try {
        if (containsKey(key)) {
            return get(key)!!
        }
    } catch (e: Exception) {
    }
    return defaultValue
}

fun BaseActivity.whiteStyle() {
    immersedStatusbar = true
    hideActionBar = false
    fitSystemWindows = true
    statusBarDarkTheme = true
    statusBarBgColor = Color.WHITE
}

fun BaseActivity.greenStyle() {
    immersedStatusbar = true
    hideActionBar = false
    fitSystemWindows = true
    statusBarDarkTheme = false
    statusBarBgColor = Color.parseColor("#58bc93")
    navigationColor = Color.parseColor("#58bc93")
    navigationIcon = R.mipmap.ic_arrow_back_white
    customerTitleColor = Color.WHITE
}
fun BaseActivity.immersedStyle() {
    immersedStatusbar = true
    hideActionBar = true
    fitSystemWindows = false
    statusBarDarkTheme = true
}
