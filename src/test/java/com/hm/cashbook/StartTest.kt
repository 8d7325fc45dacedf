/*
 * Launches the app with no saved user, waits until the launcher shows its login form, and checks
 * the version label on it.
 */
package com.hm.cashbook

import android.view.View
import android.widget.TextView
import com.hm.cashbook.AppTestSupport.launch
import com.hm.cashbook.AppTestSupport.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startWithoutSavedUserReachesTheLoginForm() {
        val activity = launch()
        // The form appears only after the launcher's start-up work, so it is polled.
        assertTrue(runUntil { activity.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE })
        assertEquals("v1.0.0", activity.findViewById<TextView>(R.id.tv_version).text.toString())
    }
}
