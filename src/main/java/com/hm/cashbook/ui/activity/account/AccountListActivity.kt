/*
 * Shows the user's accounts as a list under a header with net worth, assets and liabilities, all
 * taken from one account-list response. loadData stores the background and capital, redraws the
 * header and hands the rows to the list base class. The header and each row read isAmountHidden,
 * so toggling it needs both a header refresh and a row rebind. Swipe-menu buttons lead to editing
 * or to a confirmed delete that reloads the list. Every network call goes through the private
 * request helper, which builds an OkHttp call from HMRequest settings, tracks it on the activity
 * and hands the parsed model to the given lambdas.
 */
package com.hm.cashbook.ui.activity.account

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.http.Account
import com.hm.cashbook.http.AccountCapital
import com.hm.cashbook.http.AccountListModel
import com.hm.cashbook.http.HttpUrl
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseListActivity
import com.hm.library.expansion.show
import com.hm.library.expansion.then
import com.hm.library.http.BaseModel
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.builder.OkHttpRequestBuilder
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.ui.resource.view.ActionSheetDialog
import com.hm.library.ui.resource.view.EasySwipeMenuLayout
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.expansion.immersedStyle
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.sdk27.coroutines.onScrollChange
import org.jetbrains.anko.startActivity
import java.util.Date

class AccountListActivity : BaseListActivity<Account>() {

    var headerView: View? = null
    /**
     * When true, every amount in the header and the rows is drawn as six asterisks; it starts
     * false, so amounts are visible at first.
     */
    private var isAmountHidden = false
    /**
     * Header image source from the latest list response; a null or empty value leaves the current
     * image unchanged.
     */
    var backgroud :String ?=null
    var capital :AccountCapital ?=null
    private val scrollBounds = Rect()

    override fun setUIParams() {
        immersedStyle()
        // Pull-to-refresh and paging are off: the whole list comes from one request and reloads
        // only through loadRefresh.
        canRefesh = false
        canLoadmore = false
        layoutResID = R.layout.activity_account_list
        itemResID = R.layout.item_account
        list_emptyViewResId = R.layout.layout_list_empty
        list_backgroundColor = Color.parseColor("#F9FAF9")
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading, so one change on the edit screen causes exactly
        // one reload here.
        if (AccountCreateOrEditActivity.hasUpdated) {
            AccountCreateOrEditActivity.hasUpdated = false
            loadRefresh()
        }
    }

    override fun initUI() {
        // iv_visible is not bound here because it lives in the header view, which initHeaderView
        // binds.
        bindClicker(R.id.iv_back, R.id.tv_title, R.id.iv_menu)
        super.initUI()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_back, R.id.tv_title -> finish()
            R.id.iv_menu -> showMenu()
            R.id.iv_visible -> switchAmountVisible()
        }
    }

    private fun switchAmountVisible() {
        isAmountHidden = !isAmountHidden
        refreshHeader()
        // Rows must be rebound as well, because getItemView formats each balance according to
        // isAmountHidden.
        adapter?.notifyDataSetChanged()
    }

    private fun showMenu() {
        // The first item only shows a tip; the second opens the create/edit screen without an id.
        ActionSheetDialog(this).builder()
            .addSheetItem("分享", Color.BLACK, object : ActionSheetDialog.OnSheetItemClickListener {
                override fun onClick(i: Int) {
                    showTipsSuccess("敬请期待")
                }
            })
            .addSheetItem("添加", Color.BLACK, object : ActionSheetDialog.OnSheetItemClickListener {
                override fun onClick(i: Int) {
                    startActivity<AccountCreateOrEditActivity>()
                }
            })
            .show()
    }

    override fun initAdapter() {
        super.initAdapter()
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.isFocusableInTouchMode = false
        // Registering the two swipe-menu buttons routes their taps to onItemChildClick.
        adapter?.addChildClickViewIds(R.id.layout_edit, R.id.layout_del)
    }

    /**
     * The header background alpha follows scrollY / 300, so 150 px of scroll gives 0.5 and 300 px
     * gives 1.
     */
    override fun initHeaderView() {
        headerView = layoutInflater.inflate(R.layout.view_header_account_list, null)
        headerView?.findViewById<ImageView>(R.id.iv_visible)?.setOnClickListener(this)
        // The non-null assertion holds because headerView was assigned on the line above.
        setHeaderView(headerView!!)

        // Fade in the header background as the page scrolls down
        findViewById<ScrollView>(R.id.scrollView).onScrollChange { _, _, scrollY, _, _ ->
            findViewById<View>(R.id.v_bg_header).alpha = scrollY / 300f
        }
    }

    /**
     * Called after each successful load and each visibility toggle; before the first response,
     * capital is still null.
     */
    fun refreshHeader() {
        if (!backgroud.isNullOrEmpty()){
            headerView?.findViewById<ImageView>(R.id.iv_bg_head)?.show(backgroud)
        }
        headerView?.findViewById<ImageView>(R.id.iv_visible)?.setImageResource( isAmountHidden.then(R.mipmap.img_eye_invisible)?: R.mipmap.img_eye_visible )
        // "%.2f" keeps two decimals, so a net worth of 1234.5 is shown as "1234.50".
        headerView?.findViewById<TextView>(R.id.tv_total)?.text = isAmountHidden.then("******")?: String.format("%.2f", capital?.net_worth)
        headerView?.findViewById<TextView>(R.id.tv_assets)?.text = isAmountHidden.then("******")?: String.format("%.2f", capital?.assets)
        headerView?.findViewById<TextView>(R.id.tv_liabilities)?.text = isAmountHidden.then("******")?: String.format("%.2f", capital?.liabilities)
    }

    override fun loadData() {
        // Uses the shared HMRequest.params, asks for callbacks even on invalid results
        // (needCallBack true) and does not cache.
        request(HttpUrl.account_list, HMRequest.params, AccountListModel::class.java, true, false, {
            val model = it as AccountListModel
            // A rejected result shows the server message and closes the screen; a network failure
            // below closes it too.
            if (!model.hm_valid) {
                showTipsWarning(model.msg)
                finish()
            } else {
                backgroud = model.data?.backgroud
                capital = model.data?.capital
                refreshHeader()
                val list = model.data?.list
                // The list may be null when the response has no data; loadCompleted receives it as
                // is.
                loadCompleted(list)
            }
        }, {
            showTipsWarning(null)
            finish()
        })
    }

    override fun getItemView(holder: BaseViewHolder, position: Int, item: Account) {
        // The type title shows only on the first row of a run with the same account_type_id and a
        // non-empty type name. With types A, A, B the titles appear on rows 0 and 2, so the
        // grouping assumes rows of one type arrive next to each other.
        holder.setText(R.id.tv_label, item.name)
            .setText(R.id.tv_value, isAmountHidden.then("******")?: String.format("%.2f", item.balance))
            .setText(R.id.tv_title_label, item.accounttype?.name)
            .setGone(R.id.tv_title_label, item.accounttype?.name.isNullOrEmpty() || (position != 0 && dataList[position - 1].account_type_id == item.account_type_id))
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position outside dataList ends the handler without doing anything.
        val account = try {
            dataList[position]
        } catch (e: Exception) {
            return
        }
        when (view.id) {
            R.id.layout_del -> {
                // The button is expected to sit two levels below its EasySwipeMenuLayout; the menu
                // is closed before the confirmation sheet opens.
                val menuLayout = view.parent.parent as EasySwipeMenuLayout
                menuLayout.resetStatus()
                doDelete(account)
            }
            R.id.layout_edit -> {
                startActivity<AccountCreateOrEditActivity>(
                    ArgumentUtil.ID to account.id
                )
                // The menu is reset 500 ms later, after the edit screen has been started, rather
                // than at once.
                runDelayed({
                    val menuLayout = view.parent.parent as EasySwipeMenuLayout
                    menuLayout.resetStatus()
                }, 500L)
            }
        }
    }

    private fun doDelete(account: Account, hasConfirmed: Boolean = false) {
        // The first call only shows the confirmation sheet; only its red item calls back with
        // hasConfirmed set to true, which performs the delete.
        if (!hasConfirmed) {
            ActionSheetDialog(this).builder()
                .setTitle("该账户金额不为0，确定要删除吗？\n删除后将无法恢复!!!")
                .addSheetItem(
                    "确定", Color.RED,
                    object : ActionSheetDialog.OnSheetItemClickListener {
                        override fun onClick(i: Int) {
                            doDelete(account, true)
                        }
                    }).show()
            return
        }

        // The loading dialog cannot be dismissed by the user; both callbacks below cancel it.
        showLoading("删除中", false, false)
        val params = App.instance.createParams()
        // The request carries the app's base params plus the account id.
        params["id"] = account.id
        request(HttpUrl.account_delete, params, BaseModel::class.java, true, false, {
            val model = it as BaseModel
            cancelLoading()
            // On success a tip is shown and the list reloads; a rejected result only closes the
            // loading dialog.
            if (model.hm_valid) {
                showTipsSuccess(model.hm_message)
                loadRefresh()
            }
        }, {
            cancelLoading()
        })
    }

    /**
     * Sends a request with the shared HMRequest settings, tracks it on this activity and parses the body as [modelClass].
     * [onResult] gets the model while the activity is alive; [onFailed] runs after a network error.
     */
    private fun request(
        url: String,
        params: HashMap<String, Any>,
        modelClass: Class<out HMModel>,
        needCallBack: Boolean,
        cache: Boolean,
        onResult: (HMModel) -> Unit,
        onFailed: () -> Unit
    ) {
        // Typed as a nullable Activity so the liveness checks in the callbacks have one reference
        // to test; here it is always this activity.
        val activity: Activity? = this
        val method = HMRequest.method
        val header = HMRequest.header
        val needToastMSG = HMRequest.baseNeedToastMSG
        // GET uses a get builder; any other method posts, with a JSON body only for POST_JSON.
        val builder: OkHttpRequestBuilder<*> = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            // Each value is sent as its toString() text, so a null value becomes "null".
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        // Drops the trailing "&", so a header {a=1} logs as "\nheader:a=1"; with no headers it
        // drops the colon instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        // The call targets the raw url; the full URL with params is used only for logging and as
        // the cache key.
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        if (activity is BaseActivity && !activity.isFinishing && !activity.isDestroyed) {
            try {
                // Drop calls that already got a response before tracking the new one
                val hmRequstCallList = activity.hmRequstCallList
                // Walks backwards so removeAt does not shift indices that are still to be checked;
                // calls flagged as answered are removed before the new one is added.
                for (index in hmRequstCallList.size - 1 downTo 0) {
                    if (hmRequstCallList[index].hasResponsed()) {
                        hmRequstCallList.removeAt(index)
                    }
                }
                activity.hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }
        call.execute(object : Callback<HMModel>() {
            // Returns null when the body cannot be read or parsed as modelClass.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                return try {
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    Gson().fromJson(json, modelClass)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as answered so the next request prunes it from the activity's
                // list.
                call.setHasResponse(true)
                // The error message may itself carry a model from the server
                try {
                    // If the error message parses into a model, it takes the normal onResponse
                    // path and the failure handling below, including onFailed, is skipped.
                    val model: HMModel? = Gson().fromJson(e.message, modelClass)
                    if (model != null) {
                        onResponse(model, id)
                        Logger.t("HMRequest").e("onError : " + e.message)
                        return
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                Logger.t("HMRequest").e("${Date()}\n$method\n$fullURL$headerLog\n$e\n${e.message}")
                try {
                    // The error text is shown only when needToastMSG is set, and only while the
                    // activity is alive; loading is cancelled either way.
                    val message = HMRequest.parse.parseError(url, e)
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(activity, message)
                        }
                        if (activity is BaseActivity) {
                            activity.cancelLoading()
                        }
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }
                // onFailed runs only when callbacks were requested and the activity is not
                // finishing or destroyed.
                if (needCallBack) {
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onFailed()
                    }
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)
                    // A result rejected by checkResult is logged and still reaches onResult when
                    // needCallBack is set, which is how loadData sees hm_valid false; it is never
                    // cached.
                    if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (needCallBack) {
                            if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                onResult(response)
                            }
                        }
                        return
                    }
                    if (cache) {
                        // A valid result is cached under the full URL, params included.
                        Cacher.set(fullURL, response)
                    }
                    // Valid results reach onResult whatever needCallBack says, as long as the
                    // activity is alive.
                    if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                        onResult(response)
                    }
                } catch (e: Exception) {
                    // Exceptions thrown from onResult are caught here, so a failing callback only
                    // produces log output.
                    if (HMApp.debugMode) {
                        e.printStackTrace()
                    }
                    if (!TextUtils.isEmpty(e.message)) {
                        Logger.e("" + e.message)
                    }
                }
            }
        }, 0)
    }
}
