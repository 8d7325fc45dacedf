/*
 * Adapts a callback into a suspend click lambda; the View goes unused.
 */
package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal fun setTitleRightLabelAction1(clicker: () -> Unit): suspend CoroutineScope.(View?) -> Unit = {
    clicker()
}
