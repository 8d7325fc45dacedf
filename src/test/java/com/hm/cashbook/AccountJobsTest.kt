/*
 * Drives the account screens under Robolectric against the stub server. Accounts are made through
 * direct API calls or the edit form, then the list's rows, header figures, swipe menu, dialogs and
 * toasts are checked. Helpers read views by id and find dialog buttons by their shown text, and
 * every asynchronous wait goes through runUntil, which advances the main looper until a condition
 * holds. Config.Host, AppData's loaded lists and AccountCreateOrEditActivity.hasUpdated are shared
 * by all tests. Tests that change the host or the lists restore them in finally blocks.
 */
package com.hm.cashbook

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.hm.cashbook.AppTestSupport.api
import com.hm.cashbook.AppTestSupport.launch
import com.hm.cashbook.AppTestSupport.loggedIn
import com.hm.cashbook.AppTestSupport.pointAtServer
import com.hm.cashbook.AppTestSupport.runUntil
import com.hm.cashbook.AppTestSupport.startNext
import com.hm.cashbook.AppTestSupport.viewWithText
import com.hm.cashbook.app.AppData
import com.hm.cashbook.http.Account
import com.hm.cashbook.http.AccountType
import com.hm.cashbook.ui.activity.MainActivity
import com.hm.cashbook.ui.activity.account.AccountCreateOrEditActivity
import com.hm.cashbook.ui.activity.account.AccountListActivity
import com.hm.library.app.Config
import com.hm.library.util.ArgumentUtil
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {

    /**
     * True only when the latest dialog is still showing and some shown TextView in it has exactly
     * this text. With no dialog yet, the null-safe chain gives false.
     */
    private fun dialogShows(text: String) = ShadowDialog.getLatestDialog()?.let { it.isShowing && viewWithText(it.window!!.decorView, text) != null } == true

    /**
     * Throws NullPointerException when there is no dialog or no shown view carries the text, so a
     * missing button fails the test at once.
     */
    private fun dialogClick(text: String) = viewWithText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!.performClick()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /**
     * A hidden label reads as "-", which tells a row with no group label apart from one whose
     * label is visible.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" }

    /**
     * Waits up to runUntil's default timeout for the newest toast to read exactly this text.
     */
    private fun toast(text: String) = runUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Each row as (group label or "-", name, balance). */
    private fun AccountListActivity.rows() = recyclerView!!.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .filter { it.findViewById<View>(R.id.tv_label) != null }.map { listOf(it.text(R.id.tv_title_label), it.text(R.id.tv_label), it.text(R.id.tv_value)) }

    /**
     * Skips the first laid-out child, the header that sits above the account rows. The index
     * counts laid-out children, not adapter positions.
     */
    private fun AccountListActivity.row(i: Int) = recyclerView!!.getChildAt(i + 1)

    /**
     * Header figures in the order total, assets, liabilities; while amounts are hidden each one
     * reads "******".
     */
    private fun AccountListActivity.figures() = listOf(R.id.tv_total, R.id.tv_assets, R.id.tv_liabilities).map { headerView!!.text(it) }

    /**
     * setup runs create, start, post-create and resume, then makes the activity visible.
     */
    private fun openList() = Robolectric.buildActivity(AccountListActivity::class.java).setup()

    /**
     * Creates the account on the server as a second client would, always with currency id 1. The
     * app only sees it when its list loads again.
     */
    private fun createAccount(token: String, name: String, balance: String, type: Int) =
        api("account/create", token, "name" to name, "balance" to balance, "currency_id" to "1", "account_type_id" to type.toString())

    /** A config server answering each list with the given JSON, counting the requests. */
    private fun configServer(lists: Map<String, String>, hits: MutableMap<String, Int>) =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One handler serves every path: the last path segment picks the list. A request
            // ending in /currencyList answers lists["currencyList"], and any name not in the map
            // answers an empty array.
            createContext("/") { ex ->
                val key = ex.requestURI.path.substringAfterLast('/')
                // merge starts a name at 1 and adds 1 per request. The handler runs on the
                // server's thread, which is why the caller passes a ConcurrentHashMap.
                hits.merge(key, 1, Int::plus)
                // Wraps the list in the envelope the app parses, with code 0 and the list under
                // data.
                val body = """{"code":0,"msg":"","data":${lists[key] ?: "[]"}}""".toByteArray()
                // The exact body length goes out as Content-Length before the body is written.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // Port 0 lets the system pick a free port; callers read it back from address.port.
            start()
        }

    /**
     * Forces a fresh load of all three config lists from the current host and waits for the three
     * callbacks. This refills AppData after a test has loaded other data into it.
     */
    private fun reloadAll() {
        var done = 0
        AppData.loadCurrencyList({ done++ }, true)
        AppData.loadAccountType({ done++ }, true)
        AppData.loadType({ done++ }, true)
        // The result is ignored, so a timeout here passes silently.
        runUntil { done == 3 }
    }

    /**
     * Three accounts, two of them type 2, give a net total of 100.5 + 1000 - 300.25 = 800.25.
     * Assets are 1100.50 and liabilities 300.25. The third row shows no label because its type
     * equals the row above.
     */
    @Test
    fun accountListShowsFiguresHidesAmountsAndDeletesAfterConfirming() {
        // Each test registers a fresh user, so accounts made by other tests stay out of this list.
        val token = loggedIn().token!!
        createAccount(token, "钱包", "100.5", 1)
        createAccount(token, "工资卡", "1000", 2)
        createAccount(token, "房贷卡", "-300.25", 2)
        val list = openList().get()
        // rows() counts only laid-out rows that have a tv_label, so this waits until all three
        // accounts are bound.
        assertTrue(runUntil { list.rows().size == 3 })
        assertEquals(listOf("800.25", "1100.50", "300.25"), list.figures())
        // Amounts show two decimals: 100.5 becomes 100.50 and 1000 becomes 1000.00.
        assertEquals(listOf(listOf("现金", "钱包", "100.50"), listOf("储蓄卡", "工资卡", "1000.00"), listOf("-", "房贷卡", "-300.25")), list.rows())

        // The eye icon toggles masking. The first click masks every amount and figure, and the
        // second brings them back.
        list.headerView!!.findViewById<View>(R.id.iv_visible).performClick()
        // Waiting on the first row's amount gives the rows time to rebind before the checks.
        runUntil { list.rows()[0][2] == "******" }
        assertEquals(List(3) { "******" }, list.figures())
        assertEquals(List(3) { "******" }, list.rows().map { it[2] })
        list.headerView!!.findViewById<View>(R.id.iv_visible).performClick()
        assertTrue(runUntil { list.rows()[0][2] == "100.50" })
        assertEquals("800.25", list.figures()[0])

        // The menu is opened anew before each choice. 分享 only toasts, and 添加 starts the create
        // form.
        list.click(R.id.iv_menu)
        dialogClick("分享")
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast())
        list.click(R.id.iv_menu)
        dialogClick("添加")
        assertEquals(AccountCreateOrEditActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        // Deletes the second account, the one holding 1000. Its non-zero balance makes the
        // confirmation carry the warning text.
        list.row(1).findViewById<View>(R.id.layout_del).performClick()
        assertTrue(dialogShows("该账户金额不为0，确定要删除吗？\n删除后将无法恢复!!!"))
        dialogClick("确定")
        assertTrue(toast("删除成功"))
        assertTrue(runUntil { list.rows().size == 2 })
        // After the delete, 房贷卡 is the first type-2 row, so it now carries the 储蓄卡 label.
        assertEquals(listOf(listOf("现金", "钱包", "100.50"), listOf("储蓄卡", "房贷卡", "-300.25")), list.rows())
        // The net total is 100.50 - 300.25 = -199.75. Assets and liabilities stay the sums of the
        // positive and the negative balances.
        assertEquals(listOf("-199.75", "100.50", "300.25"), list.figures())
        // Tapping the title, like the back icon further on, finishes the list.
        list.click(R.id.tv_title)
        assertTrue(list.isFinishing)
    }

    /**
     * Creates an account through the list's menu and checks the form's defaults and pickers. It
     * then checks that resuming the list consumes hasUpdated and reloads.
     */
    @Test
    fun createFromTheListMenuPresetsPicksSavesAndTheListReloads() {
        loggedIn()
        val controller = openList()
        val list = controller.get()
        // hasLoadedOnce turns true after the first load even when it returns no accounts, a state
        // rows() cannot show.
        runUntil { list.hasLoadedOnce }
        // With no accounts the header shows above the empty view.
        assertTrue(list.headerView!!.isShown && viewWithText(list.recyclerView!!, "暂无数据") != null)
        list.click(R.id.iv_menu)
        dialogClick("添加")
        // Pausing the list follows the real lifecycle, so the later resume runs the list's resume
        // logic.
        controller.pause()
        // startNext builds the activity from the intent the list really started, and fails if that
        // intent names another class.
        val create = startNext(AccountCreateOrEditActivity::class.java)
        assertEquals("创建账户", create.title.toString())
        // The form fills its currency and type defaults asynchronously, hence the wait for both
        // texts.
        assertTrue(runUntil { create.text(R.id.tv_currency) == "人民币(¥)" && create.text(R.id.tv_account_type) == "现金" })
        create.click(R.id.tv_currency)
        // The currency picker is a dialog listing the currencies; seeing 欧元 there shows the full
        // list loaded.
        assertTrue(dialogShows("欧元"))
        dialogClick("美元")
        create.click(R.id.tv_account_type)
        dialogClick("信用卡")
        // A currency reads as its name followed by its symbol in brackets.
        assertEquals("美元($) 信用卡", create.text(R.id.tv_currency) + " " + create.text(R.id.tv_account_type))
        create.type(R.id.ed_name, "旅行卡")
        create.type(R.id.ed_balance, "-88.8")
        create.type(R.id.ed_desc, "出差用")
        create.click(R.id.btn_save)
        assertTrue(toast("创建成功"))
        // The form does not finish in the same step as the success toast; it finishes only once
        // the looper runs further.
        assertFalse(create.isFinishing)
        assertTrue(runUntil { create.isFinishing })

        // The save sets this static flag, and resuming the list clears it and reloads the rows.
        assertTrue(AccountCreateOrEditActivity.hasUpdated)
        controller.resume()
        assertFalse(AccountCreateOrEditActivity.hasUpdated)
        assertTrue(runUntil { list.rows().size == 1 })
        // The balance -88.8 is stored and shown as -88.80.
        assertEquals(listOf("信用卡", "旅行卡", "-88.80"), list.rows()[0])
        assertEquals("-88.80", list.figures()[0])
        list.click(R.id.iv_back)
        assertTrue(list.isFinishing)
    }

    @Test
    fun editFromTheSwipeMenuFillsTheFormAndUpdates() {
        val token = loggedIn().token!!
        createAccount(token, "钱包", "12.5", 1)
        // The create response carries the new account's id under data.id; the edit intent is later
        // checked against it.
        val id = createAccount(token, "工资卡", "1000", 2).getAsJsonObject("data").get("id").asInt
        val controller = openList()
        val list = controller.get()
        assertTrue(runUntil { list.rows().size == 2 })

        // The menu view holds the edit button, and its parent is the swipe row whose scroll opens
        // the menu.
        val swipe = list.row(1).findViewById<View>(R.id.layout_edit).parent.parent as View
        val t = SystemClock.uptimeMillis()
        // The move to 200 is 80 px left, which passes the touch slop and starts the drag through
        // interception. The move to 40 then scrolls by 160 px, capped at the menu width. Lifting
        // after a leftward drag that shows more than a quarter of the menu animates the menu fully
        // open.
        listOf(MotionEvent.ACTION_DOWN to 280f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 40f)
            .forEach { (action, x) -> swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20f, 0)) }
        // Waits for the 200 ms open animation to end exactly at the menu's width.
        assertTrue(runUntil { swipe.scrollX > 0 && swipe.scrollX == (swipe as android.view.ViewGroup).getChildAt(1).width })
        list.row(1).findViewById<View>(R.id.layout_edit).performClick()
        // Peeking leaves the intent queued for startNext below.
        val intent = shadowOf(list).peekNextStartedActivity()
        assertEquals(id, intent.getIntExtra(ArgumentUtil.ID, 0))
        // Tapping edit also scrolls the row shut again.
        assertTrue(runUntil { swipe.scrollX == 0 })

        controller.pause()
        val edit = startNext(AccountCreateOrEditActivity::class.java)
        assertEquals("编辑账户", edit.title.toString())
        assertTrue(runUntil { edit.text(R.id.ed_name) == "工资卡" })
        // The form shows the stored balance with two decimals, plus the account's own currency and
        // type.
        assertEquals("1000.00 人民币(¥) 储蓄卡", edit.text(R.id.ed_balance) + " " + edit.text(R.id.tv_currency) + " " + edit.text(R.id.tv_account_type))
        edit.type(R.id.ed_name, "奖金卡")
        edit.type(R.id.ed_balance, "1500.333")
        // Picking a currency keeps what was typed.
        edit.click(R.id.tv_currency)
        dialogClick("美元")
        assertEquals("奖金卡 1500.333", edit.text(R.id.ed_name) + " " + edit.text(R.id.ed_balance))
        edit.click(R.id.btn_save)
        assertTrue(toast("修改成功"))
        assertTrue(runUntil { edit.isFinishing })
        controller.resume()
        // The balance 1500.333 shows as 1500.33, and the edited account keeps index 1 below 钱包.
        assertTrue(runUntil { list.rows().getOrNull(1) == listOf("储蓄卡", "奖金卡", "1500.33") })
        // 12.5 + 1500.333 = 1512.833, shown as 1512.83.
        assertEquals("1512.83", list.figures()[0])

        // With an id no account has, the form toasts and finishes on its own.
        val unknown = Robolectric.buildActivity(AccountCreateOrEditActivity::class.java,
            Intent(list, AccountCreateOrEditActivity::class.java).putExtra(ArgumentUtil.ID, 99999)).setup().get()
        assertTrue(runUntil { unknown.isFinishing })
        assertEquals("账户不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startLoadsTheConfigListsThatLookUpById() {
        loggedIn()
        // Start-up loads the config lists before it moves on to MainActivity.
        val logo = launch()
        assertTrue(runUntil { shadowOf(logo).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
        // The host is now unreachable, so everything below can only come from the lists loaded
        // during start-up.
        Config.Host = "http://127.0.0.1:1"
        try {
            val found = ArrayList<String?>()
            // The results are checked without waiting, so the lookups answer synchronously from
            // the loaded lists. Ids 0 and 3 are found, and 99 gives null; the same holds for
            // account types 0, 4 and 99.
            AppData.getCurrencyById(0) { found.add(it?.name) }
            AppData.getCurrencyById(3) { found.add(it?.name) }
            AppData.getCurrencyById(99) { found.add(it?.name) }
            AppData.getAccountTypeById(0) { found.add(it?.name) }
            AppData.getAccountTypeById(4) { found.add(it?.name) }
            AppData.getAccountTypeById(99) { found.add(it?.name) }
            // Without force, loadType answers from the loaded list of seven types.
            AppData.loadType({ found.add(it?.size.toString()) })
            assertEquals(listOf("人民币", "欧元", null, "现金", "网络账户", null, "7"), found)
            // A reload that fails keeps the list loaded before.
            AppData.loadCurrencyList({ found.add(it?.size.toString()) }, true)
            // The failed reload still calls back, reporting the four currencies loaded earlier.
            assertTrue(runUntil { found.size == 8 })
            assertEquals("4", found[7])
        } finally {
            // Restores the stub host for later tests, even after a failed assertion.
            pointAtServer()
        }
    }

    @Test
    fun emptyListsCountAsNotLoadedAndStopTheConfigLoad() {
        val hits = ConcurrentHashMap<String, Int>()
        // Serves one currency and one type. accountTypeList, like any other unlisted name, answers
        // an empty array.
        val config = configServer(mapOf("currencyList" to """[{"id":7,"name":"日元","symbol":"円"}]""", "typeList" to """[{"id":1,"name":"餐饮"}]"""), hits)
        loggedIn()
        Config.Host = "http://127.0.0.1:${config.address.port}"
        try {
            var loaded: Boolean? = null
            var reloaded = 0
            // The forced reloads replace the currencies with the single 日元 and the account types
            // with an empty list, and both still call back.
            AppData.loadCurrencyList({ reloaded++ }, true)
            AppData.loadAccountType({ reloaded++ }, true)
            assertTrue(runUntil { reloaded == 2 })
            AppData.loadConfig { loaded = it }
            assertTrue(runUntil { loaded != null })
            assertEquals(false, loaded)
            // currencyList was fetched only by the reload, because loadConfig reused the loaded
            // one-entry list. accountTypeList was fetched twice, because an empty list counts as
            // not loaded. typeList was never requested, because the load stopped at the empty
            // account types and reported false.
            assertEquals(mapOf("currencyList" to 1, "accountTypeList" to 2), HashMap(hits))

            // With one currency the picker only says so.
            val create = Robolectric.buildActivity(AccountCreateOrEditActivity::class.java).setup().get()
            // The form's default currency now comes from the one-entry list.
            assertTrue(runUntil { create.text(R.id.tv_currency) == "日元(円)" })
            create.click(R.id.tv_currency)
            // A single currency makes the picker toast instead of opening a dialog.
            assertEquals("暂不支持其它币种", ShadowToast.getTextOfLatestToast())
            // Starts non-null so the wait below can see the lookup answer null.
            var type: AccountType? = AccountType()
            AppData.getAccountTypeById(0) { type = it }
            // The lookup answers null while the loaded account-type list is empty.
            assertTrue(runUntil { type == null })
        } finally {
            pointAtServer()
            // Runs after the stub host is restored, so all three lists refill with the stub's data
            // for later tests.
            reloadAll()
            config.stop(0)
        }
    }

    @Test
    fun nameCheckAndGroupLabelRules() {
        val token = loggedIn().token!!
        val create = Robolectric.buildActivity(AccountCreateOrEditActivity::class.java).setup().get()
        // Waits until the form shows its account type before any save is tried.
        runUntil { create.text(R.id.tv_account_type).isNotEmpty() }
        // An empty name, a blank name and " a " all get the same refusal. The name is trimmed
        // before its length check, so " a " counts as one character.
        for (name in listOf("", "   ", " a ")) {
            // Clearing the toasts means each pass's assertion sees a toast from its own save.
            ShadowToast.reset()
            create.type(R.id.ed_name, name)
            create.click(R.id.btn_save)
            assertEquals("账户名在2～10位之间", ShadowToast.getTextOfLatestToast())
        }
        create.type(R.id.ed_name, "ab")
        // With a valid name, an empty balance is the next input refused.
        create.type(R.id.ed_balance, "")
        create.click(R.id.btn_save)
        assertEquals("余额格式不正确", ShadowToast.getTextOfLatestToast())
        create.type(R.id.ed_balance, "0")
        create.type(R.id.ed_name, "  ab  ")
        create.click(R.id.btn_save)
        assertTrue(toast("创建成功"))
        val saved = api("account/list", token).getAsJsonObject("data").getAsJsonArray("list")
        // The server stored the trimmed name.
        assertEquals("ab", saved[0].asJsonObject.get("name").asString)

        // The label shows on the first row and wherever the type differs from the row above.
        val list = openList().get()
        runUntil { list.rows().size == 1 }
        // Builds accounts locally. A null label leaves accounttype null, which gives a type with
        // no name to show.
        fun account(type: Int, label: String?) = Account().apply {
            name = "a$type"; account_type_id = type; accounttype = label?.let { AccountType().apply { id = type; name = it } }
        }
        // loadCompleted sets the rows directly without asking the server. Types 2, 2, 1, 2, 3 put
        // labels on rows 0, 2, 3 and 4, but row 4 has no type name, so its label stays hidden and
        // reads "-".
        list.loadCompleted(listOf(account(2, "储蓄卡"), account(2, "储蓄卡"), account(1, "现金"), account(2, "储蓄卡"), account(3, null)))
        // Five rows and the header are more than a screen: the page scrolls and every row shows.
        assertTrue(runUntil { list.rows().size == 5 })
        assertEquals(listOf("储蓄卡", "-", "现金", "储蓄卡", "-"), list.rows().map { it[0] })
    }
}
