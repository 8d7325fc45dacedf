/*
 * Tests the shared library in two classes. LibraryJobsTest runs the date, string and map helpers
 * as plain JUnit tests, anchored to one whole second. That way the texts expected from
 * SimpleDateFormat and those from DateUtil fall in the same second. LibraryAndroidJobsTest builds
 * small BaseActivity and BaseListActivity subclasses under Robolectric and drives the update
 * dialog and its download from the server, the Glide image helpers, list paging through loadData
 * and loadCompleted, and the Path roots. Global values such as Path's root and resource prefix are
 * reset in finally blocks, and Glide is torn down before the image tests.
 */
package com.hm.library

import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.BaseRequestOptions
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.cashbook.AppTestSupport.runUntil
import com.hm.cashbook.AppTestSupport.server
import com.hm.cashbook.AppTestSupport.viewWithText
import com.hm.library.app.HMApp
import com.hm.library.app.Path
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.*
import com.hm.library.http.VersionModel
import com.hm.library.util.VersionUtil
import com.hm.library.util.date.DateInfo
import com.hm.library.util.date.DateUtil
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import com.ralnevan.chujian.expansion.get as getOr

/** The library's calls that need no Android. */
class LibraryJobsTest {

    /** A whole second, early enough that the calls below stay within it. */
    private val now = run { while (System.currentTimeMillis() % 1000 > 700) Thread.sleep(5); System.currentTimeMillis() / 1000 * 1000 }

    /**
     * Hands timeLogic a time that many seconds before now; for example ago(300) passes now minus
     * 300000 ms, which reads as five minutes ago.
     */
    private fun ago(seconds: Long) = DateUtil.timeLogic(now - seconds * 1000)

    /**
     * Formats the same moment in the default time zone, giving the text the date helpers are
     * expected to produce.
     */
    private fun at(seconds: Long, pattern: String) = SimpleDateFormat(pattern).format(now - seconds * 1000)

    @Test
    fun dateUtilAndDateInfoDescribeTimes() {
        assertEquals("5分钟前", ago(300))
        // dateToString with a null pattern cuts a full date-time string to its date part;
        // timeShort of a string keeps month, day, hour and minute.
        assertEquals("2024年03月05日", DateUtil.dateToString("2024年03月05日 09:07:00", null))
        assertEquals("03月05日 09:07", DateUtil.timeShort("2024年03月05日 09:07:00"))
        // timeShort of a millisecond time gives hours, minutes and seconds, unlike the string form
        // above.
        assertEquals(at(0, "HH:mm:ss"), DateUtil.timeShort(now))
        assertEquals(at(0, "yyyy年MM月dd日 HH:mm:ss"), DateUtil.timeFull(now))
        assertTrue(DateUtil.isToday(Calendar.getInstance()))
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", DateUtil.secondToStr(3725))
        // DateInfo takes a month counted from 1, so 3 is March, and 5 March 2024 was a Tuesday.
        val info = DateInfo(2024, 3, 5, 9)
        assertEquals("2024年3月5日 9点", info.gongLi())
        assertEquals("2024-03-05 09:00", info.gongLiStr())
        assertEquals("星期二", info.week)
        assertEquals("09:00", info.timeStr)
        assertEquals("2024/03/05", info.dateStr)
        // Calendar months count from 0, so 11 is December; nongLiStr on a DateInfo built with true
        // prints the date and hour, with minute 7 shown as 00.
        assertEquals("2023-12-25 18:00", DateInfo(Calendar.getInstance().apply { set(2023, 11, 25, 18, 7) }, true).nongLiStr())
    }

    @Test
    fun timeLogicStepsFromSecondsToDates() {
        // Each pair sits on a step boundary: under a minute counts seconds, under an hour minutes,
        // and under a day hours; for example, 3599 s is 59 minutes and 3600 s is 1 hour.
        assertEquals("0秒前", ago(0))
        assertEquals("59秒前", ago(59))
        assertEquals("1分钟前", ago(60))
        assertEquals("59分钟前", ago(3599))
        assertEquals("1小时前", ago(3600))
        assertEquals("23小时前", ago(86399))
        // One and two days back show a relative day word followed by the clock time.
        assertEquals("昨天 " + at(86400, "HH:mm"), ago(86400))
        assertEquals("前天 " + at(2 * 86400, "HH:mm"), ago(2 * 86400))
        val old = 3 * 86400L
        val sameYear = at(old, "yyyy") == at(0, "yyyy")
        // From three days back only the date shows, with the year added only when it differs from
        // the current one.
        assertEquals(at(old, if (sameYear) "MM月dd日" else "yyyy年MM月dd日"), ago(old))
        // Unparsable input gives an empty string, and a date in another pattern gives null from
        // strToDate.
        assertEquals("", DateUtil.timeLogic("not a date"))
        assertNull(DateUtil.strToDate("2024-03-05", null))
        assertEquals("", DateUtil.dateToString("", null))
        // timeFull output parses back in timeShort, keeping hours and minutes.
        assertEquals(at(0, "HH:mm"), DateUtil.timeShort(DateUtil.timeFull(now)))
        // isSameDay needs the same day and year: one second apart across midnight fails, and so
        // does the same date a year apart.
        assertFalse(DateUtil.isSameDay(DateUtil.strToDate("2024年03月05日 23:59:59", null), DateUtil.strToDate("2024年03月06日 00:00:00", null)))
        assertFalse(DateUtil.isSameDay(DateUtil.strToDate("2023年03月05日 12:00:00", null), DateUtil.strToDate("2024年03月05日 12:00:00", null)))
        // Each part is padded to two digits: 3601 seconds is 01:00:01.
        assertEquals(listOf("00:00:59", "01:00:01"), listOf(59, 3601).map { DateUtil.secondToStr(it) })
    }

    @Test
    fun dateInfoPadsAndLeavesUnsetDatesEmpty() {
        // gongLiStr shows the hour with minutes as 00, while timeStr uses the minute that was set.
        val info = DateInfo(2024, 12, 31, 23).apply { minute = 5 }
        assertEquals("2024-12-31 23:00", info.gongLiStr())
        assertEquals("23:05", info.timeStr)
        // 30 and 31 December 2023 were a Saturday and a Sunday.
        assertEquals("星期六", DateInfo(2023, 12, 30).week)
        assertEquals("星期日", DateInfo(2023, 12, 31).week)
        // Built from a calendar with true, the plain-date strings come out empty; built from
        // numbers, nongLiStr is empty instead.
        val lunar = DateInfo(Calendar.getInstance(), true)
        assertEquals(listOf("", "", "", ""), listOf(lunar.gongLi(), lunar.gongLiStr(), lunar.timeStr, lunar.dateStr))
        assertEquals("", DateInfo(2024, 1, 1).nongLiStr())
    }

    @Test
    fun stringAndMapHelpers() {
        // toZN turns ASCII commas into full-width ones.
        assertEquals("a，b", "a,b".toZN.toString())
        // An 11-digit number hides its middle four digits or splits 3-4-4; the next test shows a
        // 10-digit one left as it is.
        assertEquals("138****5678", "13812345678".hiddenPhone)
        assertEquals("138 1234 5678", "13812345678".showPhone)
        assertTrue("138 1234 5678".isPhone())
        assertTrue("张三".isChineseName())
        assertTrue("a.b-c@mail.com.cn".isEmail())
        assertTrue("abc".length(3, 5))
        // splitWithLength groups by 4 with - by default and keeps the remainder as the last group.
        assertEquals("1234-5678-9", "123456789".splitWithLength())
        // asColor reads six hex digits, with or without #, as a fully opaque colour.
        assertEquals(0xFFFF0000.toInt(), "ff0000".asColor)
        assertTrue("a.mp4".isVideo())
        val map = mapOf("a" to 1, "b" to null)
        // Both get helpers return the default for a missing key and for a key mapped to null.
        assertEquals(listOf(1, 9, 9), listOf("a", "b", "c").map { map.get(it, 9) })
        assertEquals(listOf(1, 9, 9), listOf("a", "b", "c").map { map.getOr(it, 9) })
    }

    @Test
    fun stringChecksRefuseWrongInput() {
        assertEquals("1381234567", "1381234567".hiddenPhone)
        assertEquals("123", "123".showPhone)
        // A number starting with 2 and one of only 10 digits are both rejected.
        assertFalse("23812345678".isPhone() || "1381234567".isPhone())
        assertFalse("张".isChineseName() || "abc".isChineseName())
        assertFalse("a@b".isEmail() || "a@b.c".isEmail() || "a b@mail.cn".isEmail())
        // length(3, 5) includes both ends: 2 and 6 characters fail, while 3 passes.
        assertFalse("ab".length(3, 5) || "abcdef".length(3, 5))
        assertEquals("1234-5678", "12345678".splitWithLength())
        // A group length of 0 leaves the text unsplit.
        assertEquals("abc", "abc".splitWithLength("-", 0))
        assertEquals(0xFF00FF00.toInt(), "#00ff00".asColor)
        assertFalse("a.png".isVideo())
    }
}

/** The library's calls that need Android, on activities built as its callers make them. */
@RunWith(RobolectricTestRunner::class)
class LibraryAndroidJobsTest {

    /**
     * Minimal activity on the library's base frame layout; the image tests add their views to its
     * layout_content container.
     */
    class Host : BaseActivity() {
        override fun setUIParams() {
            layoutResID = R.layout.activity_base_frame
        }
    }

    /**
     * A list screen over five letters served two per page, recording each parameter map it asks
     * with and the last position each item was bound at.
     */
    class Pages : BaseListActivity<String>() {
        var source = ('a'..'e').map { "$it" }
        val asked = ArrayList<Any?>()
        val bound = HashMap<String, Int>()

        override fun setUIParams() {
            itemResID = android.R.layout.simple_list_item_1
            list_emptyViewResId = R.layout.layout_list_empty
            // Pages of 2 over five items give a and b, c and d, then e alone.
            default_pageSize = 2
        }

        override fun loadData() {
            // The page number comes from the parameters BaseListActivity builds; page 2 drops two
            // items and takes c and d.
            val page = createListParams()["page"] as Int
            asked.add(createListParams())
            loadCompleted(source.drop((page - 1) * 2).take(2))
        }

        override fun getItemView(holder: BaseViewHolder, position: Int, item: String) {
            holder.setText(android.R.id.text1, item)
            bound[item] = position
        }
    }

    private fun host() = Robolectric.buildActivity(Host::class.java).setup().get()

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Both helpers act on the newest dialog only, and shows also requires it to be showing.
     */
    private fun shows(text: String) = dialog().isShowing && viewWithText(dialog().window!!.decorView, text) != null

    private fun click(text: String) = viewWithText(dialog().window!!.decorView, text)!!.performClick()

    /**
     * The default URL points at an APK the server serves, and force 0 allows postponing.
     */
    private fun update(url: String = "${server.baseUrl}/download/update.apk", force: String = "0") = VersionModel.VersionInfo().also {
        it.title = "发现新版本"; it.note = "修复问题"; it.url = url; it.force = force
    }

    @Test
    fun versionUtilDownloadsTheUpdateThenCallsInstall() {
        val activity = host()
        var installs = 0
        VersionUtil.show(activity, update(), true, true) { installs++ }
        assertTrue(shows("发现新版本") && shows("修复问题") && shows("稍后更新"))
        click("立即更新")
        // The download runs in the background; once it completes the callback runs once, the
        // dialog is closed and the library starts no activity itself.
        assertTrue(runUntil { installs == 1 })
        assertFalse(dialog().isShowing)
        // The saved file has the full size the server sends, under Path.Download_Apk with the
        // URL's file name.
        assertEquals(server.apkSize.toLong(), File(Path.Download_Apk, "update.apk").length())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun forcedUpdateOffersOnlyExitAndUpdate() {
        val activity = host()
        // With force 1, the postpone button becomes an exit button, and back does not dismiss the
        // dialog.
        VersionUtil.show(activity, update(force = "1"), true, false) {}
        assertTrue(shows("退出APP") && shows("立即更新"))
        assertFalse(shows("稍后更新"))
        dialog().onBackPressed()
        assertTrue(dialog().isShowing)
        // Exit finishes the activity that showed the dialog.
        click("退出APP")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedDownloadOpensTheBrowserChooser() {
        val activity = host()
        val url = "${server.baseUrl}/download/missing.apk"
        var installs = 0
        // The missing file makes the download fail and the dialog close; with no app able to view
        // the URL, nothing is started.
        VersionUtil.show(activity, update(url), false, true) { installs++ }
        assertTrue(runUntil { !dialog().isShowing })
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once a browser is registered for the URL, the same failure starts a chooser wrapping the
        // view intent, and install is still never called.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        VersionUtil.show(activity, update(url), false, false) { installs++ }
        assertTrue(runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(url, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertEquals(0, installs)
        // With an empty URL the dialog offers no update button.
        VersionUtil.show(activity, update(""), true, false) { installs++ }
        assertFalse(shows("立即更新"))
    }

    /**
     * Reads the options of the Glide request kept in the view's tag through its private
     * requestOptions field.
     */
    private fun ImageView.options() = getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)!!.let { request ->
        request.javaClass.getDeclaredField("requestOptions").apply { isAccessible = true }.get(request) as BaseRequestOptions<*>
    }

    /**
     * Resource id of the drawable on screen, or null when none is set.
     */
    private fun ImageView.shownRes() = drawable?.let { shadowOf(it).createdFromResId }

    @Test
    fun imageHelpersShowPlaceholderThenErrorImage() {
        // Tearing Glide down drops the instance left by earlier tests so these requests start
        // fresh.
        Glide.tearDown()
        val activity = host()
        val view = ImageView(activity).also { activity.findViewById<ViewGroup>(R.id.layout_content).addView(it, 60, 60) }
        // The placeholder shows at once, and the error image replaces it once the request for the
        // missing image fails.
        view.show("${server.baseUrl}/no-such.png", R.mipmap.img_default_head, R.mipmap.icon_logo)
        assertEquals(R.mipmap.img_default_head, view.shownRes())
        assertTrue(runUntil { view.shownRes() == R.mipmap.icon_logo })
    }

    @Test
    fun imageHelpersCropAndPrefixTheirRequests() {
        Glide.tearDown()
        val activity = host()
        val view = ImageView(activity).also { activity.findViewById<ViewGroup>(R.id.layout_content).addView(it, 60, 60) }
        view.showCircle("http://127.0.0.1:1/a.png", R.mipmap.icon_menu)
        assertEquals(R.mipmap.icon_menu, view.options().placeholderId)
        assertEquals(R.mipmap.icon_menu, view.options().errorId)
        // showCircle uses one resource as placeholder and error image and crops to a circle; the
        // float overload rounds corners by that many pixels.
        assertEquals(CircleCrop(), view.options().transformations[Bitmap::class.java])
        view.show("http://127.0.0.1:1/a.png", R.mipmap.icon_menu, 12f)
        assertEquals(RoundedCorners(12), view.options().transformations[Bitmap::class.java])
        // A path starting with / gets Base_Prefix_Resource in front before loading; the prefix is
        // global, so finally clears it.
        Path.Base_Prefix_Resource = "http://127.0.0.1:1"
        try {
            view.show("/img/a.png")
            val request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)!!
            assertEquals("http://127.0.0.1:1/img/a.png", request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request))
        } finally {
            Path.Base_Prefix_Resource = ""
        }
    }

    @Test
    fun listPagesRefreshesAndLoadsMore() {
        val activity = Robolectric.buildActivity(Pages::class.java).setup().get()
        // The first page loads by itself after setup.
        assertTrue(runUntil { activity.dataList == listOf("a", "b") })
        // Starting load-more through the adapter asks for page 2 with the page size.
        activity.adapter!!.loadMoreModule.loadMoreToLoading()
        assertTrue(runUntil { activity.dataList == listOf("a", "b", "c", "d") })
        assertEquals(hashMapOf("page" to 2, "pageSize" to 2), activity.asked.last())
        // A view made again keeps its items and goes on from their page.
        val fragments = activity.supportFragmentManager
        // Detaching and attaching rebuilds the fragment's view; loadMore afterwards appends e, so
        // items and page number survived.
        fragments.beginTransaction().detach(activity.fragment!!).commitNow()
        fragments.beginTransaction().attach(activity.fragment!!).commitNow()
        activity.loadMore()
        assertEquals(('a'..'e').map { "$it" }, activity.dataList)
        // loadRefresh(true) starts again from page 1 as the fourth request, replacing the list
        // with the first two items.
        activity.fragment!!.loadRefresh(true)
        assertTrue(runUntil { activity.asked.size == 4 })
        assertEquals(listOf("a", "b"), activity.dataList)
        assertEquals(1, activity.current_page)
    }

    @Test
    fun listPagingEndsAndEmptyHeaderFooterViews() {
        val activity = Robolectric.buildActivity(Pages::class.java).setup().get()
        runUntil { activity.dataList.size == 2 }
        // Three more loads ask for pages 2, 3 and 4; after the short and empty pages the load-more
        // state is End.
        repeat(3) { activity.loadMore() }
        assertEquals(listOf(1, 2, 3, 4), activity.asked.map { (it as Map<*, *>)["page"] })
        assertEquals(('a'..'e').map { "$it" }, activity.dataList)
        assertEquals(LoadMoreStatus.End, activity.adapter!!.loadMoreModule.loadMoreStatus)
        activity.addHeaderView(TextView(activity))
        activity.addFooterView(TextView(activity))
        // Bound positions count items only, so a is 0 and e is 4 even with a header added.
        assertTrue(runUntil { activity.bound["a"] == 0 && activity.bound["e"] == 4 })
        assertEquals(1, activity.adapter!!.headerLayoutCount)
        activity.removeHeaderView()
        activity.removeFooterView()
        assertEquals(0, activity.adapter!!.headerLayoutCount + activity.adapter!!.footerLayoutCount)

        // An empty refresh tells the adapter that its rows are gone.
        var told = false
        activity.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { told = true } })
        activity.source = emptyList()
        activity.loadRefresh()
        assertTrue(activity.dataList.isEmpty() && told)
        val empty = activity.adapter!!.emptyLayout!!
        // The empty layout set in setUIParams shows a default message until setEmptyTextTips and
        // setEmptyIconTips replace its text and icon.
        assertEquals("暂无数据", empty.findViewById<TextView>(R.id.tips_msg).text.toString())
        activity.setEmptyTextTips("还没有记录")
        activity.setEmptyIconTips(R.mipmap.icon_menu)
        assertEquals("还没有记录", empty.findViewById<TextView>(R.id.tips_msg).text.toString())
        assertEquals(R.mipmap.icon_menu, shadowOf(empty.findViewById<ImageView>(R.id.tips_icon).drawable).createdFromResId)
    }

    @Test
    fun pathDefaultAndCustomRootAndResourcePrefix() {
        val app = HMApp.instance
        try {
            // A custom root puts the download and cache folders under it; photo folders are
            // lowercase, and video folders start with a capital.
            Path.init("/sdcard/app")
            assertEquals("/sdcard/app/download/apk", Path.Download_Apk)
            assertEquals(listOf("/sdcard/app/download/photo", "/sdcard/app/download/Video", "/sdcard/app/cache/photo", "/sdcard/app/cache/Video"),
                listOf(Path.Download_Photo, Path.Download_Video, Path.Cache_Photo, Path.Cache_Video))
            Path.Base_Prefix_Resource = "http://img.host"
            // An empty root falls back to the app's files directory.
            Path.init("")
            assertEquals(app.filesDir.absolutePath, Path.Root)
            assertEquals("${app.filesDir.absolutePath}/download/apk", Path.Download_Apk)
            // Only a path without a scheme gets the resource prefix.
            assertEquals("http://img.host/a.png", "/a.png".checkBasePrefixResource)
            assertEquals("http://x/a.png", "http://x/a.png".checkBasePrefixResource)
            // resId finds a mipmap by name and gives 0 when none exists.
            assertEquals(R.mipmap.icon_logo, "icon_logo".resId(app))
            assertEquals(0, "no_such_icon".resId(app))
        } finally {
            Path.Base_Prefix_Resource = ""
            // Resetting the root and clearing the prefix keeps these global values out of later
            // tests.
            Path.init()
        }
    }
}
