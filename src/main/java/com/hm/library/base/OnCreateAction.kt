package com.hm.library.base

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlin.concurrent.thread

// Click handler that starts the activity's work on a background thread
internal fun onCreateAction(activity: BaseActivity): suspend CoroutineScope.(View?) -> Unit = {
    thread {
        // This raw thread is not tied to the scope, so cancelling the scope won't stop it.
        onCreateThread(activity)
    }
}
