/*
 * Drives the cash book's main screen under Robolectric by logging a user in through the shared
 * support helpers, following the launcher to the main activity, and then clicking tabs, rows,
 * dialogs and the back key. After each step it checks the views, started intents, toasts, cache
 * and saved user. mainController is the common path for most tests: it waits for the launcher to
 * queue the main activity, builds that activity from the queued intent, drains any further queued
 * starts so later nextStarted checks only see what the test causes, and waits until the mine tab
 * at index 4 holds loaded data. The helpers read the cache map by reflection and find clickable
 * views by climbing up from a view with the given text.
 */
package com.hm.cashbook

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import com.hm.cashbook.AppTestSupport.api
import com.hm.cashbook.AppTestSupport.app
import com.hm.cashbook.AppTestSupport.launch
import com.hm.cashbook.AppTestSupport.loggedIn
import com.hm.cashbook.AppTestSupport.runUntil
import com.hm.cashbook.AppTestSupport.server
import com.hm.cashbook.AppTestSupport.startNext
import com.hm.cashbook.AppTestSupport.viewWithText
import com.hm.cashbook.http.MineHomeData
import com.hm.cashbook.ui.activity.LogoActivity
import com.hm.cashbook.ui.activity.MainActivity
import com.hm.cashbook.ui.activity.WebActivity
import com.hm.cashbook.ui.activity.account.AccountListActivity
import com.hm.cashbook.ui.activity.mine.MineFragment
import com.hm.library.app.Cacher
import com.hm.library.util.ArgumentUtil
import com.ralnevan.chujian.ui.activity.BlankFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainJobsTest {

    /**
     * Returns only the activity; the reload test calls mainController directly because it needs
     * the controller to pause and resume.
     */
    private fun main(): MainActivity = mainController().get()

    /** Logs a user in, starts the launcher and the main screen it opens, and waits for the loaded mine page. */
    private fun mainController(): ActivityController<MainActivity> {
        // A saved user must exist before launch so the launcher goes on to the main activity;
        // StartTest shows that without one it stops at the login form.
        loggedIn()
        launch()
        // runUntil answers whether its condition came true, so a stall fails here instead of with
        // a null intent on the next line.
        assertTrue(runUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
        // peekNextStartedActivity left the intent queued, so nextStarted pops it here and the
        // activity gets the extras the launcher set; setup runs the lifecycle through resume and
        // makes it visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java, nextStarted()).setup()
        val main = controller.get()
        // Drains every queued start, so later assertions on nextStarted only see intents caused
        // after this point.
        while (nextStarted() != null) continue
        // The mine tab at index 4 is selected at start, and its data arrives later, hence the
        // polling.
        assertTrue(runUntil { main.bar?.currentPosition == 4 && mine(main).data != null })
        return controller
    }

    /**
     * Position 4 of the fragments list is cast to MineFragment, so a change in tab order would
     * fail this cast.
     */
    private fun mine(main: MainActivity) = main.fragments[4] as MineFragment

    /**
     * True when the window asks for dark status-bar icons for a light background.
     */
    private fun Activity.lightStatusBar() = WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars

    /**
     * Starts from this activity's decor view, so text shown in a dialog's own window is not found.
     */
    private fun Activity.shows(text: String) = viewWithText(window.decorView, text) != null

    /**
     * Labels often sit inside a clickable row, so this climbs parents from the view with that text
     * to the first one with a click listener; first throws NoSuchElementException if none has one.
     */
    private fun click(root: View, text: String) =
        generateSequence(viewWithText(root, text)) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    /**
     * Reads Cacher's private cache map by reflection so tests can check that logout empties it.
     */
    private fun cached(): Map<*, *> = Cacher::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(Cacher) as Map<*, *>

    /**
     * Pops the next started intent from the application shadow, so each call consumes one.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun mainScreenSwitchesTabsAndBackTwiceExits() {
        val main = main()
        // The mine tab starts with light status-bar icons; the loop checks that the other tabs
        // switch to dark ones.
        assertFalse(main.lightStatusBar())
        assertTrue(mine(main).requireView().isShown)
        // Each label maps to its fragment index; index 2 is absent because the centre image opens
        // that page, and index 4 is the mine tab.
        for ((tab, page) in listOf("明细" to 0, "统计" to 1, "白噪音" to 3)) {
            click(main.window.decorView, tab)
            // Each of these pages shows its own tab label in tv_name, which is how the test knows
            // the right fragment came up.
            val name = main.fragments[page].requireView().findViewById<TextView>(R.id.tv_name)
            assertTrue(name.isShown && name.text == tab && main.lightStatusBar())
            assertFalse(mine(main).requireView().isShown)
        }
        // The centre image rotation goes from 0 to 360 after the click over time, so the end value
        // is polled.
        assertEquals(0f, main.bar!!.centerImage.rotation)
        main.bar!!.centerImage.performClick()
        assertTrue(main.fragments[2].requireView().isShown)
        assertTrue(runUntil { main.bar!!.centerImage.rotation == 360f })
        assertTrue(main.lightStatusBar())
        click(main.window.decorView, "我的")
        assertTrue(mine(main).requireView().isShown)
        assertFalse(main.lightStatusBar())
        // The first back press only warns with a toast; the second finishes every activity of the
        // app, not just this one.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(app.activities.all { it.isFinishing })
    }

    @Test
    fun minePageShowsTheUserAndOpensItsItems() {
        val main = main()
        val user = app.userInfo!!
        // The page shows the saved user's account name and a fixed slogan.
        assertTrue(main.shows(user.account!!) && main.shows("记账，从今天开始"))
        val stats = main.findViewById<LinearLayout>(R.id.layout_statistics)
        // The statistics row has six children, of which child 3 is visible and child 5 gone with
        // this user's data.
        assertEquals(6, stats.childCount)
        assertEquals(View.VISIBLE, stats.getChildAt(3).visibility)
        assertEquals(View.GONE, stats.getChildAt(5).visibility)
        assertTrue(main.shows("净资产"))
        val list = main.findViewById<LinearLayout>(R.id.layout_list)
        // Of the five menu rows, row 0 opens the account list and row 3 the about page in the web
        // activity; the others start nothing, as a later test checks.
        assertEquals(5, list.childCount)
        assertEquals("系统设置", list.getChildAt(4).findViewById<TextView>(R.id.tv_label).text)
        list.getChildAt(0).performClick()
        assertEquals(AccountListActivity::class.java.name, nextStarted()!!.component!!.className)
        list.getChildAt(3).performClick()
        val web = nextStarted()!!
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The about URL is built from the server's base URL, so the web activity receives a full
        // address plus its title.
        assertEquals("${server.baseUrl}/page/about", web.getStringExtra(ArgumentUtil.URL))
        assertEquals("关于", web.getStringExtra(ArgumentUtil.TITLE))
    }

    @Test
    fun webPageLoadsTheUrlWithTheUserAndHeaders() {
        val main = main()
        val user = app.userInfo!!
        main.findViewById<LinearLayout>(R.id.layout_list).getChildAt(3).performClick()
        val web = startNext(WebActivity::class.java)
        assertEquals("关于", web.title)
        val view = shadowOf(web.webFragment!!.getWebView())
        // The loaded URL gains client, uid and token query parameters from the saved user, and the
        // same values go out as request headers with the package name as appName.
        assertEquals("${server.baseUrl}/page/about?client=android&uid=${user.id}&token=${user.token}", view.lastLoadedUrl)
        val headers = view.lastAdditionalHttpHeaders
        assertEquals(user.token, headers["token"])
        assertEquals(user.id.toString(), headers["uid"])
        assertEquals("android", headers["client"])
        assertEquals(app.packageName, headers["appName"])
    }

    @Test
    fun refusedTokenLogsOutToTheLoginForm() {
        val user = loggedIn()
        launch()
        assertTrue(runUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
        // A second login for the same account comes before the main activity's requests; the test
        // then expects the saved token to be refused, the user cleared and the cache emptied.
        api("user/login", "", "account" to user.account!!, "password" to "secret1")
        // Puts an entry in the cache so that an empty cache afterwards proves the logout cleared
        // it.
        Cacher.set("key", 1)
        val main = startNext(MainActivity::class.java)
        assertTrue(runUntil { main.isFinishing })
        assertNull(app.userInfo)
        assertTrue(cached().isEmpty())
        // After logout the launcher is started again and, with no saved user, shows the login
        // form.
        val logo = startNext(LogoActivity::class.java)
        assertTrue(runUntil { logo.findViewById<View>(R.id.layout_login).visibility == View.VISIBLE })
    }

    @Test
    fun longPressOnMineBlankPageAsksThenClearsAndExits() {
        val main = main()
        val page = BlankFragment.newInstance("我的")
        // The blank page is added over the content area outside the tab fragments, so its long
        // press can be tried on a running main activity.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        val name = page.requireView().findViewById<TextView>(R.id.tv_name)
        assertEquals("我的", name.text)
        // A long press on the title asks for confirmation in a dialog; cancelling must close the
        // dialog and leave the activity running.
        name.performLongClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && viewWithText(dialog.window!!.decorView, "请确认") != null)
        assertTrue(viewWithText(dialog.window!!.decorView, "您真的要退出登录吗？") != null)
        click(dialog.window!!.decorView, "取消")
        assertFalse(dialog.isShowing || main.isFinishing)
        // The cache gets an entry again before the confirmed exit, which must empty it and finish
        // every activity.
        Cacher.set("key", 1)
        name.performLongClick()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "退出")
        assertTrue(cached().isEmpty())
        assertTrue(app.activities.all { it.isFinishing })
    }

    @Test
    fun minePageReloadsOnlyAfterThirtySeconds() {
        val controller = mainController()
        val main = controller.get()
        val user = app.userInfo!!
        assertFalse(main.shows("12.50"))
        // Creates an account worth 12.5 on the server; the mine page shows it as 12.50 only after
        // it reloads.
        api("account/create", user.token!!, "name" to "钱包", "balance" to "12.5", "currency_id" to "1", "account_type_id" to "1")
        // Resuming within thirty seconds of the last load must not reload, so 12.50 must not
        // appear during two seconds of polling.
        controller.pause().resume()
        assertFalse(runUntil(2000) { main.shows("12.50") })
        // Moving lastTime back by 31000 ms makes the next resume see more than thirty seconds
        // since the last load, so it reloads.
        mine(main).lastTime -= 31_000
        controller.pause().resume()
        assertTrue(runUntil { main.shows("12.50") })
        // That reload made lastTime fresh again, so a second account of 1 does not raise the total
        // to 13.50 on the next resume.
        api("account/create", user.token!!, "name" to "银行", "balance" to "1", "currency_id" to "1", "account_type_id" to "2")
        controller.pause().resume()
        assertFalse(runUntil(2000) { main.shows("13.50") })
    }

    @Test
    fun mineItemsOfOtherTypesOpenNothingAndEmptyDataHidesTheRows() {
        val main = main()
        val list = main.findViewById<LinearLayout>(R.id.layout_list)
        val stats = main.findViewById<LinearLayout>(R.id.layout_statistics)
        // Rows 1, 2 and 4 of the list and the first statistic open no screen, so clicking them
        // queues no start.
        for (item in listOf(list.getChildAt(1), list.getChildAt(2), list.getChildAt(4), stats.getChildAt(0))) {
            item.performClick()
            assertNull(nextStarted())
        }
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.iv_icon).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(4).findViewById<View>(R.id.iv_icon).visibility)
        // An empty MineHomeData passed through refreshUI hides both the list and the statistics
        // row.
        mine(main).data = MineHomeData()
        mine(main).refreshUI()
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.GONE, stats.visibility)
    }

    @Test
    fun webPageAppendsTheSuffixTakesThePageTitleAndClosesWithoutUrl() {
        val user = loggedIn()
        val suffix = "client=android&uid=${user.id}&token=${user.token}"
        // The URL already has a query, so the suffix joins with & rather than starting a new
        // query.
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra(ArgumentUtil.URL, "http://a.cn/p.html?x=1")).setup().get()
        val view = web.webFragment!!.getWebView()!!
        assertEquals("http://a.cn/p.html?x=1&$suffix", shadowOf(view).lastLoadedUrl)
        // An empty URL loads nothing, so the last loaded URL stays the same.
        web.webFragment!!.loadUrl("")
        assertEquals("http://a.cn/p.html?x=1&$suffix", shadowOf(view).lastLoadedUrl)
        // With suffix cleared, loadUrl loads the address unchanged.
        web.webFragment!!.suffix = null
        web.webFragment!!.loadUrl("http://a.cn/q")
        assertEquals("http://a.cn/q", shadowOf(view).lastLoadedUrl)
        // A title received by the chrome client becomes the activity title.
        shadowOf(view).webChromeClient.onReceivedTitle(view, "页面标题")
        assertEquals("页面标题", web.title)
        // Started with a title but no URL, the web activity finishes during setup.
        val empty = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra(ArgumentUtil.TITLE, "空")).setup().get()
        assertTrue(empty.isFinishing)
    }
}
