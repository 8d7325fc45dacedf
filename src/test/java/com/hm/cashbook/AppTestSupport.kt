package com.hm.cashbook

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.hm.cashbook.app.App
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.library.app.Config
import com.hm.library.base.BaseLogoActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/**
 * Shared by the tests and the start: the stub server, the app pointed at it, and the launcher
 * started as the system would, with its runtime permissions granted as a user would.
 */
object AppTestSupport {
    val server: StubServer by lazy { StubServer.start() }

    val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** Points the app at the stub server; call before the launcher starts. */
    fun pointAtServer() {
        Config.Host = server.baseUrl
    }

    /** Runs the main looper (and its clock) until [done] holds or the time is up. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** Starts the launcher and answers its permission request with a grant. */
    fun launch(): LogoActivity {
        pointAtServer()
        val activity = Robolectric.buildActivity(LogoActivity::class.java).setup().get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(
            BaseLogoActivity.REQUEST_PERMISSIONS, permissions, IntArray(permissions.size)
        )
        return activity
    }

    /** The activity the app started last, started in its turn. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).peekNextStartedActivity()
            ?: shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
        check(intent != null && intent.component?.className == type.name) { "no ${type.simpleName} started" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    val app: App get() = App.instance
}
