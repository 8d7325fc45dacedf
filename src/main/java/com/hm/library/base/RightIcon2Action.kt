/*
 * Wraps a callback as a suspend click lambda that ignores the View.
 */
package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal fun rightIcon2Action(clicker: () -> Unit): suspend CoroutineScope.(View?) -> Unit = {
    clicker()
}
