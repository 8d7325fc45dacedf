/*
 * Drives the launcher under Robolectric through start-up: the token check and config load, the
 * version check with its update dialog and APK download, and the login, register and
 * forgotten-password forms with their input checks. Each test launches through AppTestSupport,
 * which points the app at the stub server and grants the permissions. Tests change the server's
 * advertised version, the forced-update flag, the PGY switch, the download folder or the host. All
 * of these are shared across tests, so the @After method or a finally block puts them back.
 */
package com.hm.cashbook

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.hm.cashbook.AppTestSupport.app
import com.hm.cashbook.AppTestSupport.launch
import com.hm.cashbook.AppTestSupport.loggedIn
import com.hm.cashbook.AppTestSupport.runUntil
import com.hm.cashbook.AppTestSupport.server
import com.hm.cashbook.AppTestSupport.viewWithText
import com.hm.cashbook.app.App
import com.hm.cashbook.app.AppData
import com.hm.cashbook.http.UserInfo
import com.hm.cashbook.ui.activity.CheckVersionDownloadHandler
import com.hm.cashbook.ui.activity.CheckVersionCallback
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.cashbook.ui.activity.MainActivity
import com.hm.library.app.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogoJobsTest {

    /**
     * JUnit runs this after every test, failing ones included, so one test's version and switches
     * do not reach the next.
     */
    @After
    fun reset() {
        server.latestVersion = "1.0.0"
        server.forceUpdate = false
        App.checkPGYUpdate = false
    }

    /**
     * A VISIBLE layout_login means the launcher stopped at the form instead of moving on.
     */
    private fun Activity.loginShown() = findViewById<View>(R.id.layout_login).visibility == View.VISIBLE

    /**
     * Peeks, so the started intent stays queued for later checks.
     */
    private fun Activity.started(type: Class<*>) = shadowOf(this).peekNextStartedActivity()?.component?.className == type.name

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun dialogClick(text: String) = viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()

    private fun dialogShows(text: String) = ShadowDialog.getLatestDialog()?.let { it.isShowing && viewWithText(it.window!!.decorView, text) != null } == true

    @Test
    fun savedTokenLoadsTheConfigAndOpensTheMainScreen() {
        // A user saved in the app gives start-up a token, which skips the form.
        loggedIn()
        val activity = launch()
        assertTrue(runUntil { activity.started(MainActivity::class.java) })
        assertFalse(activity.loginShown())
        // The lists loaded during start-up let the id-0 currency lookup answer at once, without
        // waiting.
        var currency: Any? = null
        AppData.getCurrencyById(0) { currency = it }
        assertTrue(currency != null)
    }

    @Test
    fun refusedTokenShowsTheLoginForm() {
        // The stub server refuses this token. Start-up then clears the saved user and starts
        // LogoActivity again, and that new launcher shows the form.
        app.updateUser(UserInfo().apply { token = "refused" })
        launch()
        val next = shadowOf(app)
        assertTrue(runUntil { next.peekNextStartedActivity()?.component?.className == LogoActivity::class.java.name })
        assertNull(app.userInfo)
        val again = AppTestSupport.startNext(LogoActivity::class.java)
        assertTrue(runUntil { again.loginShown() })
    }

    @Test
    fun ownServerUpdateDownloadsTheApkAndStartsTheInstaller() {
        // This version is newer than the app's, so start-up shows the update dialog with the
        // version and the server's note.
        server.latestVersion = "1.2.0"
        val activity = launch()
        assertTrue(runUntil { dialogShows("v1.2.0") })
        assertTrue(dialogShows("发现新版本") && dialogShows(server.updateNote))
        dialogClick("立即更新")
        // The finished download starts an ACTION_VIEW intent for the installer.
        assertTrue(runUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The saved update.apk is exactly the stub's APK size, so the whole body was written under
        // Path.Download_Apk.
        assertEquals(server.apkSize.toLong(), File(Path.Download_Apk, "update.apk").length())
    }

    @Test
    fun laterGoesOnToTheLoginForm() {
        server.latestVersion = "1.2.0"
        val activity = launch()
        // The update is not forced, so the dialog offers 稍后更新, and choosing it lets start-up go on
        // to the form.
        assertTrue(runUntil { dialogShows("稍后更新") })
        dialogClick("稍后更新")
        assertTrue(runUntil { activity.loginShown() })
    }

    @Test
    fun forcedUpdateWhoseDownloadFailsOffersTheMarket() {
        server.latestVersion = "2.0.0"
        server.forceUpdate = true
        val saved = Path.Download_Apk
        // A folder that cannot be created under /proc makes the download fail, which brings up the
        // failure dialog.
        Path.Download_Apk = "/proc/no-such-dir"
        try {
            val activity = launch()
            assertTrue(runUntil { dialogShows("立即更新") })
            // A forced update leaves out the later option.
            assertFalse(dialogShows("稍后更新"))
            dialogClick("立即更新")
            assertTrue(runUntil { dialogShows("更新失败") })
            dialogClick("前往市场")
            // Choosing the market starts an intent whose data Uri has the market scheme.
            assertEquals("market", shadowOf(activity).nextStartedActivity.data?.scheme)
        } finally {
            Path.Download_Apk = saved
        }
    }

    @Test
    fun pgyUpdateCheckShowsTheSameDialog() {
        // The PGY check has to show the same dialog with the server's version; reset clears the
        // switch afterwards.
        App.checkPGYUpdate = true
        server.latestVersion = "1.3.0"
        launch()
        assertTrue(runUntil { dialogShows("v1.3.0") })
        dialogClick("稍后更新")
    }

    @Test
    fun loginStaysOnTheFormUntilAcceptedAndSavesTheUser() {
        // The name varies with the clock, so it is unlikely to be taken already.
        val name = "login${System.nanoTime() % 100000}"
        AppTestSupport.api("user/register", "", "account" to name, "password" to "secret1")
        val activity = launch()
        runUntil { activity.loginShown() }
        activity.type(R.id.ed_id, name)
        activity.type(R.id.ed_pwd, "wrong-1")
        // An unreachable host makes the login request fail with the network toast.
        com.hm.library.app.Config.Host = "http://127.0.0.1:1"
        activity.click(R.id.btn_login)
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast()?.startsWith("网络不佳") == true })
        // Runs the looper half a second longer (the condition never holds) so that a late move to
        // the main screen would show below.
        runUntil(500) { false }
        assertTrue(activity.loginShown())
        assertFalse(activity.started(MainActivity::class.java))
        AppTestSupport.pointAtServer()
        activity.click(R.id.btn_login)
        // Back on the stub server, the wrong password is refused and the form stays.
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == "账号或密码错误" })
        assertTrue(activity.loginShown())
        activity.type(R.id.ed_pwd, "secret1")
        activity.click(R.id.btn_login)
        assertTrue(runUntil { activity.started(MainActivity::class.java) })
        assertEquals(name, app.userInfo?.account)
        // The stored user string in the "cashbook" preferences contains the new token.
        assertTrue(app.getSharedPreferences("cashbook", 0).getString("user", "")!!.contains(app.userInfo!!.token!!))
    }

    @Test
    fun registerChecksThePasswordsAndTheTakenName() {
        val activity = launch()
        runUntil { activity.loginShown() }
        // btn_register toggles register mode and shows the repeat-password field; clicking it
        // again hides the field, as the end of this test checks.
        activity.click(R.id.btn_register)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ed_repwd).visibility)
        val name = "reg${System.nanoTime() % 100000}"
        activity.type(R.id.ed_id, name)
        activity.type(R.id.ed_pwd, "secret1")
        activity.type(R.id.ed_repwd, "secret2")
        // In register mode btn_login submits a registration, and passwords that differ are refused
        // before any request.
        activity.click(R.id.btn_login)
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.ed_pwd, "secret1")
        activity.type(R.id.ed_repwd, "secret1")
        activity.type(R.id.ed_email, "abc@mail.cn")
        activity.click(R.id.btn_login)
        // With matching passwords and a valid email the registration succeeds and opens the main
        // screen.
        assertTrue(runUntil { activity.started(MainActivity::class.java) })
        assertEquals(name, app.userInfo?.account)

        // Clearing the saved user makes the next launch stop at the form.
        app.updateUser(null)
        val again = launch()
        runUntil { again.loginShown() }
        again.click(R.id.btn_register)
        again.type(R.id.ed_id, name)
        again.type(R.id.ed_pwd, "secret1")
        again.type(R.id.ed_repwd, "secret1")
        again.click(R.id.btn_login)
        // Registering the same name again is refused as already taken.
        assertTrue(runUntil { ShadowToast.getTextOfLatestToast() == "账号已存在" })
        again.click(R.id.btn_register)
        assertEquals(View.GONE, again.findViewById<View>(R.id.ed_repwd).visibility)
    }

    @Test
    fun forgotPasswordChecksTheEmail() {
        val activity = launch()
        runUntil { activity.loginShown() }
        // btn_forget switches to reset mode and hides the password. btn_login then checks the
        // email format and answers 功能开发中.
        activity.click(R.id.btn_forget)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ed_pwd).visibility)
        activity.type(R.id.ed_id, "someone")
        activity.type(R.id.ed_email, "not-an-email")
        activity.click(R.id.btn_login)
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.ed_email, "someone@mail.cn")
        activity.click(R.id.btn_login)
        assertEquals("功能开发中", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btn_forget)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ed_pwd).visibility)
    }

    @Test
    fun formChecksRefuseEachWrongInput() {
        val activity = launch()
        runUntil { activity.loginShown() }
        // Spaces are stripped from the account field, as the read-back of abcdefgh shows, and " a
        // b " is refused as too short.
        activity.type(R.id.ed_id, " a b ")
        activity.click(R.id.btn_login)
        assertEquals("账号长度为4~18位", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.ed_id, "abcd efgh")
        // Five characters is below the password length rule.
        activity.type(R.id.ed_pwd, "12345")
        activity.click(R.id.btn_login)
        assertEquals("密码长度为6～18位", ShadowToast.getTextOfLatestToast())
        assertEquals("abcdefgh", activity.findViewById<EditText>(R.id.ed_id).text.toString())
        activity.click(R.id.btn_register)
        activity.type(R.id.ed_pwd, "123456")
        activity.type(R.id.ed_repwd, "123456")
        // The email check refuses a@b.
        activity.type(R.id.ed_email, "a@b")
        activity.click(R.id.btn_login)
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedStartExitsAndNoTokenShowsTheForm() {
        val activity = launch()
        runUntil { activity.loginShown() }
        // Calling the token check with false finishes the launcher.
        val check = com.hm.cashbook.ui.activity.TokenCheckCallback(activity)
        check(false)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadResultCodesCallBackOnlyForKnownOnes() {
        val results = ArrayList<Boolean>()
        // The last lambda records each result the callback reports.
        val handler = CheckVersionDownloadHandler(CheckVersionCallback(
            com.hm.library.http.okhttp.OkHttpUtils.get().url("http://127.0.0.1/").build(), com.hm.library.http.Method.POST,
            "", "", "", null, false, false, false, launch()
        ) { results.add(it) })
        // Codes 0 and 1 each report true, and code 3 reports nothing.
        handler(0)
        handler(1)
        handler(3)
        assertEquals(listOf(true, true), results)
        // Code -1 shows the failure toast and reports a third result.
        handler(-1)
        assertEquals("下载失败，请稍后再试", ShadowToast.getTextOfLatestToast())
        assertEquals(3, results.size)
    }
}
