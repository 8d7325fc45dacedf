// Stand-in for the Anko coroutine listeners this app makes (Anko is not served): View.onLongClick and View.onScrollChange with suspend handlers.
package org.jetbrains.anko.sdk27.coroutines

import android.os.Looper
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

/**
 * Launches a listener's handler. When the handler is meant for the main dispatcher and the event
 * already arrives on the main thread (as view events do), it starts right away instead of waiting
 * for the next looper turn; any other context is dispatched normally.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
private fun launchHandler(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) {
    val onMain = context[ContinuationInterceptor] is MainCoroutineDispatcher &&
        Looper.myLooper() == Looper.getMainLooper()
    GlobalScope.launch(context, if (onMain) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT, block)
}

/** Sets a long-click listener that runs [handler]; the listener answers [returnValue]. */
fun View.onLongClick(
    context: CoroutineContext = Dispatchers.Main,
    returnValue: Boolean = false,
    handler: suspend CoroutineScope.(v: View?) -> Unit
) {
    setOnLongClickListener { v ->
        launchHandler(context) { handler(v) }
        returnValue
    }
}

/** Sets a scroll-change listener (API 23+) that runs [handler] with the new and old offsets. */
fun View.onScrollChange(
    context: CoroutineContext = Dispatchers.Main,
    handler: suspend CoroutineScope.(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) -> Unit
) {
    setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
        launchHandler(context) { handler(v, scrollX, scrollY, oldScrollX, oldScrollY) }
    }
}
