/*
 * Turns a callback into a suspend click handler, ignoring the View.
 */
package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal fun setTitleAction2(clicker: () -> Unit): suspend CoroutineScope.(View?) -> Unit = {
    clicker()
}
