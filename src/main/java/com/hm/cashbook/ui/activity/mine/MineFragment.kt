/*
 * Shows the profile screen: a header with the user's name, bio and avatar, a row of statistic
 * tiles and a list of entries, all filled from the person_home request. Each onResume calls
 * loadData, at most once per 30 seconds. loadData builds an OkHttp call from the HMRequest
 * defaults, registers it with the hosting BaseActivity and parses the body into a MineHomeModel. A
 * usable response is stored in data, and refreshUI then copies the user info into App.instance and
 * rebuilds both containers. Every built item view keeps its model in its tag and sends clicks to
 * onClick, which acts on the item's type.
 */
package com.hm.cashbook.ui.activity.mine

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.http.HttpUrl
import com.hm.cashbook.http.MineHomeData
import com.hm.cashbook.http.MineHomeModel
import com.hm.cashbook.http.NormalData
import com.hm.cashbook.ui.activity.WebActivity
import com.hm.cashbook.ui.activity.account.AccountListActivity
import com.hm.library.app.Cacher
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.base.BaseFragment
import com.hm.library.expansion.show
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.hm.library.util.ViewTool
import com.orhanobut.logger.Logger
import java.util.Date
import kotlinx.android.synthetic.main.fragment_mine.*
import okhttp3.Call
import okhttp3.Response
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {

    /**
     * Holds the last payload that had non-null data; it stays null until then, so refreshUI reads
     * it only through safe calls.
     */
    var data: MineHomeData? = null

    /**
     * Millisecond time of the last load start; -1 makes the first onResume difference exceed
     * 30000, so the first resume always loads.
     */
    var lastTime:Long = -1

    override fun setUIParams() {
        layoutResID = R.layout.fragment_mine
        autoLoad = false
    }

    override fun initUI() {
        // Shows the values already cached in App.instance, so the header is filled before any
        // network data arrives.
        tv_name.text = App.instance.uname
        tv_bio.text = App.instance.ubio
        iv_head.show(App.instance.uAvatar, R.mipmap.img_default_head)
        super.initUI()
    }

    override fun onResume() {
        super.onResume()
        //30s内不重复刷新
        if (System.currentTimeMillis() - lastTime > (30*1000)) {
            lastTime = System.currentTimeMillis()
            loadData()
        }
    }

    override fun loadData() {
        val url = HttpUrl.person_home
        val activity: Activity? = this.activity
        val params = HMRequest.params
        val method = HMRequest.method
        val header = HMRequest.header
        val needCallBack = HMRequest.baseNeedCallBack
        val needToastMSG = HMRequest.baseNeedToastMSG
        // Always false here, so the Cacher.set branch in onResponse is never taken.
        val cache = false
        // Only GET uses get(); every other method posts, with a JSON body only when the method is
        // POST_JSON.
        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }
        for (key in params.keys) {
            builder.addParams(key, params[key].toString())
        }
        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog = headerLog + key + "=" + header[key] + "&"
        }
        //去掉末尾的分隔符
        headerLog = headerLog.substring(0, headerLog.length - 1)
        // Added after the loop, so it is sent whether or not the default headers include one.
        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())
        // fullURL, which includes the params, is used for logging and as the cache key; the
        // request itself is built from the bare url plus the builder params.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")
        val call = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)
        //登记到页面的请求列表，并清理已响应的请求
        if (activity is BaseActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                try {
                    val callList = activity.hmRequstCallList
                    for (i in callList.size - 1 downTo 0) {
                        if (callList[i].hasResponsed()) {
                            callList.removeAt(i)
                        }
                    }
                    activity.hmRequstCallList.add(call)
                } catch (e: Exception) {
                }
            }
        }
        call.execute(
            object : Callback<HMModel>() {
                // Reads the body once; if reading or parsing fails, it logs the failure and
                // returns null.
                override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                    try {
                        val json = response.body()?.string()
                        Logger.t("HMRequest").w(json.toString())
                        Logger.t("HMRequest").json(json.toString())
                        return Gson().fromJson(json, MineHomeModel::class.java)
                    } catch (e: Exception) {
                        Logger.e(e.message.toString())
                    }
                    return null
                }

                override fun onError(c: Call, e: Exception, id: Int) {
                    // Marks the call as answered so that the next loadData cleanup removes it from
                    // the activity's list.
                    call.setHasResponse(true)
                    //错误信息本身可能就是结果数据
                    try {
                        // If the exception message parses as a MineHomeModel, it is handled as a
                        // normal response and the error path stops here.
                        val model: HMModel? = Gson().fromJson(e.message, MineHomeModel::class.java)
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
                        // parseError turns the exception into a message. It is shown only when
                        // toasts are enabled and the activity is still alive, and a BaseActivity
                        // also has its loading indicator cancelled.
                        val msg = HMRequest.parse.parseError(url, e)
                        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                            if (needToastMSG) {
                                HMRequest.showMessage.invoke(activity, msg)
                            }
                            if (activity is BaseActivity) {
                                activity.cancelLoading()
                            }
                        }
                    } catch (e1: Exception) {
                        Logger.e(e1.message.toString())
                    }
                    if (needCallBack) {
                        if (activity == null || activity.isFinishing || !activity.isDestroyed) {
                        }
                    }
                }

                override fun onResponse(response: HMModel, id: Int) {
                    try {
                        call.setHasResponse(true)
                        // When checkResult rejects the response, the data is still applied if
                        // callbacks are wanted, so the screen shows whatever data came back.
                        if (!HMRequest.checkResult(needToastMSG, response, activity)) {
                            Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                            if (needCallBack) {
                                if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                                    // If this cast fails, the exception falls through to the catch
                                    // below and the UI is left unchanged.
                                    val model = response as MineHomeModel
                                    if (model.data != null) {
                                        data = model.data
                                        refreshUI()
                                    }
                                }
                            }
                            return
                        }
                        if (cache) {
                            Cacher.set(fullURL, response)
                        }
                        // && binds tighter than ||, so this reads: no activity, or an activity
                        // that is neither finishing nor destroyed.
                        if (activity == null || !activity.isFinishing && !activity.isDestroyed) {
                            val model = response as MineHomeModel
                            if (model.data != null) {
                                data = model.data
                                refreshUI()
                            }
                        }
                    } catch (e: Exception) {
                        if (HMApp.debugMode) {
                            e.printStackTrace()
                        }
                        if (!TextUtils.isEmpty(e.message)) {
                            Logger.e("" + e.message)
                        }
                    }
                }
            }

            , 0
        )
    }

    /**
     * 根据数据刷新页面
     * */
    override fun refreshUI() {
        //背景
        if (!data?.backgroud.isNullOrEmpty()) {
            // The background is replaced only when a non-empty image is given; otherwise the
            // current image stays.
            iv_background.show(data?.backgroud, R.mipmap.bg_mine_top)
        }
        //用户信息
        if (data?.userinfo != null) {
            // Each assignment does nothing if App.instance.userInfo is null; the header below
            // reads back through App.instance rather than from data directly.
            App.instance.userInfo?.nickname = data?.userinfo?.nickname
            App.instance.userInfo?.bio = data?.userinfo?.bio
            App.instance.userInfo?.mobile = data?.userinfo?.mobile
            App.instance.userInfo?.email = data?.userinfo?.email
            App.instance.userInfo?.avatar = data?.userinfo?.avatar
            try {
                // The !! throws when data, userinfo or score is null, and the catch then sets the
                // score to 0.
                App.instance.userInfo?.score = data?.userinfo?.score!!
            } catch (e: Exception) {
                App.instance.userInfo?.score = 0
            }
        }
        tv_name.text = App.instance.uname
        tv_bio.text = App.instance.ubio
        iv_head.show(App.instance.uAvatar, R.mipmap.img_default_head)
        initStatistics()
        initList()
        super.refreshUI()
    }

    /**
     * 初始化头部统计
     * */
    private fun initStatistics() {
        if (!data?.statistics.isNullOrEmpty()) {
            // Old views are cleared first so that repeated refreshes do not add duplicate tiles.
            layout_statistics.removeAllViews()
            layout_statistics.visibility = View.VISIBLE
            data?.statistics?.forEach {
                val itemView = layoutInflater.inflate(R.layout.item_mine_top, null)
                itemView.find<TextView>(R.id.tv_value).text = it.value
                itemView.find<TextView>(R.id.tv_label).text = it.name
                itemView.tag = it
                itemView.setOnClickListener(this)
                // Width 0 with weight 1 splits the row evenly.
                val lp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
                // A width of 0 with weight 1 gives every tile an equal share of the row.
                lp.weight = 1f
                layout_statistics.addView(itemView, lp)
                context?.apply {
                    // Each tile is followed by a 1dp by 16dp divider, added only while a context
                    // is available.
                    val lineView = View(this)
                    lineView.setBackgroundColor(Color.parseColor("#4c404A56"))
                    layout_statistics.addView(
                        lineView,
                        ViewTool.dip2px(this, 1f),
                        ViewTool.dip2px(this, 16f)
                    )
                }
            }
            // Hides the final child, the trailing divider; for example, 3 stats give 6 children,
            // child 5 is hidden and 2 dividers remain visible.
            layout_statistics.getChildAt(layout_statistics.childCount - 1).visibility = View.GONE
        } else {
            // When there are no statistics, the row is hidden but its old children are not
            // removed.
            layout_statistics.visibility = View.GONE
        }

    }

    /**
     * 初始化下面list
     * */
    private fun initList() {
        if (!data?.list.isNullOrEmpty()) {
            layout_list.removeAllViews()
            layout_list.visibility = View.VISIBLE
            // Server entries come first, and a local settings entry is always appended last.
            data?.list?.forEach {
                addListItemView(it)
            }
            //设置按钮
            val settingData = NormalData()
            settingData.name = "系统设置"
            settingData.type = "settings"
            // Section "1" makes addListItemView put a 10dp top margin above this entry.
            settingData.section = "1"
            settingData._imageResId = R.mipmap.icon_settings
            addListItemView(settingData)
        } else {
            layout_list.visibility = View.GONE
        }

    }

    /**
     * 向layout_list添加view
     * */
    private fun addListItemView(data: NormalData) {
        val itemView = layoutInflater.inflate(R.layout.item_mine_body, null)
        itemView.find<TextView>(R.id.tv_label).text = data.name
        val iconView = itemView.find<ImageView>(R.id.iv_icon)
        // The icon comes from a non-empty image URL first, then a local resource id; with neither,
        // the icon is hidden.
        if (!data.image.isNullOrEmpty()) {
            iconView.visibility = View.VISIBLE
            iconView.show(data.image, R.mipmap.icon_logo)
        } else if (data._imageResId != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(data._imageResId!!)
        } else {
            iconView.visibility = View.GONE
        }
        itemView.tag = data
        itemView.setOnClickListener(this)
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Section "1" entries start a new group with a 10dp gap above them.
        if (data.section == "1") {
            lp.topMargin = ViewTool.dip2px(requireContext(), 10f)
        }
        layout_list.addView(itemView, lp)
    }

    override fun onClick(v: View?) {
        // Views without a tag are ignored, and tags that are not NormalData fall through without
        // any action.
        val tag = v?.tag ?: return
        if (tag is NormalData) {
            when (tag.type) {
                "account" -> {
                    // The "account" type opens the account list.
                    context?.startActivity<AccountListActivity>()
                }
                "classification" -> {
                    //TODO 分类设置
                }
                "accountBook" -> {
                    //TODO 账本设置
                }
                "member" -> {
                    //TODO 成员设置
                }

                "url" -> {
                    // The "url" type opens WebActivity, passing the item's url and using its name
                    // as the title; all other types do nothing here.
                    context?.startActivity<WebActivity>(
                        ArgumentUtil.URL to tag.url,
                        ArgumentUtil.TITLE to tag.name
                    )
                }

                "settings" -> {
                    //TODO 系统设置
                }
            }
        }
    }

}
