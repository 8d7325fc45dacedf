/*
 * Checks two shared services that need no screen. The first is the text-to-speech controller,
 * whose callbacks are followed through a temporary Logger adapter that collects every message. The
 * second is request error handling: parseError turns exceptions into user messages, and onError
 * decides whether a reply code or a message means logout. logsOut gives each error a saved user
 * and a cached entry, then requires that the user is cleared exactly when the launcher is started
 * with a cleared task. HMApp.debugMode and the Logger adapters are global, so the tests reset them
 * in finally blocks.
 */
package com.hm.cashbook

import android.content.Intent
import com.baidu.tts.client.SpeechSynthesizer
import com.hm.cashbook.AppTestSupport.app
import com.hm.cashbook.controller.TTSController
import com.hm.cashbook.http.ExceptionInfo
import com.hm.cashbook.http.UserInfo
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.http.BaseExceptionInfo
import com.hm.library.http.BaseModel
import com.hm.library.http.HMExceptionInfo
import com.hm.library.http.HMRequest
import com.orhanobut.logger.LogAdapter
import com.orhanobut.logger.Logger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class SpeechAndErrorsTest {

    @Test
    fun speechGoesThroughTheSdkAndRefusesEmptyText() {
        val logged = ArrayList<String>()
        // The test follows the controller's speech callbacks through the log lines they write, so
        // every message is kept.
        Logger.addLogAdapter(object : LogAdapter {
            override fun isLoggable(priority: Int, tag: String?) = true
            override fun log(priority: Int, tag: String?, message: String) { logged.add(message) }
        })
        try {
            // TTSController is an object, and instance hands back that same object.
            assertSame(TTSController, TTSController.instance)
            assertEquals("0", SpeechSynthesizer.getInstance().paramMap[SpeechSynthesizer.PARAM_SPEAKER])
            // A return of 0 means the call was accepted, and under the test runner the finish
            // callback has already logged by the time speak returns.
            assertEquals(0, TTSController.speak("今天支出 12 元"))
            assertTrue(logged.any { it.startsWith("TTSController-onSpeechFinish") })
            logged.clear()
            // speakList, synthesize and stop each return 0, but only one finish callback is logged
            // for them, as counted next.
            assertEquals(listOf(0, 0, 0), listOf(TTSController.speakList("第一条"), TTSController.synthesize("第二条"), TTSController.stop()))
            assertEquals(1, logged.count { it.startsWith("TTSController-onSpeechFinish") })
            // Empty or null text is refused with -1, and no error callback is logged for it.
            assertEquals(listOf(-1, -1, -1), listOf(TTSController.speak(""), TTSController.speakList(null), TTSController.synthesize("")))
            assertFalse(logged.any { it.startsWith("TTSController-onError") })
        } finally {
            // Logger adapters are global; clearing them keeps this collector out of later tests.
            Logger.clearLogAdapters()
        }
    }

    @Test
    fun parseErrorShowsDetailsOnlyInDebug() {
        // HMRequest.parse is the app's ExceptionInfo, so the loop checks that it and the library's
        // BaseExceptionInfo give the same messages.
        assertTrue(HMRequest.parse is ExceptionInfo)
        val url = "http://host/api/x"
        for (info in listOf(HMRequest.parse, BaseExceptionInfo())) {
            // Outside debug mode the user sees only the short message, with no URL or exception
            // text.
            HMApp.debugMode = false
            assertEquals("网络不佳", info.parseError(url, ConnectException("refused")))
            assertEquals("网络不佳", info.parseError(url, IllegalStateException("bad")))
            HMApp.debugMode = true
            try {
                // In debug mode the URL follows on its own line, then the exception message if
                // there is one: a SocketTimeoutException without a message adds nothing, and
                // IllegalStateException, not an IOException, gets the longer try-later text with
                // no detail.
                assertEquals("网络不佳\n$url\nrefused", info.parseError(url, ConnectException("refused")))
                assertEquals("网络不佳\n$url", info.parseError(url, SocketTimeoutException()))
                assertEquals("网络不佳\n$url\nclosed", info.parseError(url, IOException("closed")))
                assertEquals("网络不佳，请稍后再试\n$url", info.parseError(url, IllegalStateException("bad")))
            } finally {
                // debugMode is global, so it is put back even when an assertion fails.
                HMApp.debugMode = false
            }
        }
    }

    /**
     * Counts the entries of Cacher's private static cache map, read by reflection.
     */
    private fun cached() = (Cacher::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(null) as Map<*, *>).size

    /** Runs [error] for a saved user; answers whether it logged out to the launcher. */
    private fun logsOut(error: () -> Unit): Boolean {
        // Before each error, a user with a token and one cached entry are in place, so a logout
        // shows as a null user.
        app.updateUser(UserInfo().apply { token = "t1" })
        Cacher.set("url", "reply")
        error()
        val next = shadowOf(app).nextStartedActivity
        val out = app.userInfo == null
        // Logout and the launcher start must go together: both happen or neither.
        assertEquals(out, next?.component?.className == LogoActivity::class.java.name)
        // A logout start must also clear the task.
        if (out) assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        return out
    }

    /**
     * Builds a reply carrying only the given code.
     */
    private fun code(code: Int) = BaseModel().also { it.code = code }

    @Test
    fun onErrorLogsOutOnRefusedTokenOrLoginMessage() {
        // The app's handler logs out on code 401 and on a message asking to log in again; the
        // library's base handler logs out on code 4000 and on an expired-login message instead.
        val own: HMExceptionInfo = ExceptionInfo()
        assertTrue(logsOut { own.onError(code(401)) })
        // The 401 logout also empties the cache.
        assertEquals(0, cached())
        assertFalse(logsOut { own.onError(code(4000)) })
        assertTrue(logsOut { own.onError("请重新登录") })
        // The message-driven logout leaves the cache as it was, with the one entry logsOut put in.
        assertEquals(1, cached())
        assertFalse(logsOut { own.onError("余额不足") })
        // Ordinary or null messages keep the user signed in.
        assertFalse(logsOut { own.onError(null as String?) })

        val base = BaseExceptionInfo()
        assertTrue(logsOut { base.onError(code(4000)) })
        assertFalse(logsOut { base.onError(code(401)) })
        assertTrue(logsOut { base.onError("登录已过期") })
        // An empty message keeps the user too.
        assertFalse(logsOut { base.onError("") })
    }
}
