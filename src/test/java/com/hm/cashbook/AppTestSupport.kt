package com.hm.cashbook

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hm.cashbook.http.UserInfo
import com.hm.cashbook.app.App
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.library.app.Config
import com.hm.library.base.BaseLogoActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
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
    fun <T : Activity> startNext(type: Class<T>): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent != null && intent.component?.className == type.name) { "no ${type.simpleName} started" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    val app: App get() = App.instance

    /** Calls the stub server directly, as a second client would. */
    fun api(path: String, token: String = "", vararg params: Pair<String, String>): JsonObject {
        val form = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url("${server.baseUrl}/api/$path").header("token", token).post(form).build()
        OkHttpClient().newCall(request).execute().use {
            return Gson().fromJson(it.body()!!.string(), JsonObject::class.java)
        }
    }

    private var users = 0

    /** Registers a new user on the server and saves it in the app, as a finished login does. */
    fun loggedIn(): UserInfo {
        val data = api("user/register", "", "account" to "user${System.nanoTime() % 100000}${users++}", "password" to "secret1")
        val user = Gson().fromJson(data.getAsJsonObject("data"), UserInfo::class.java)
        app.updateUser(user)
        pointAtServer()
        return user
    }

    /** The view under [root] that shows [text]. */
    fun viewWithText(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }
}
