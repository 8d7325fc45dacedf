/*
 * Shows a screen for creating a new account or editing an existing one, chosen by the "id" extra
 * (0 means create). In edit mode, loadData fetches the account record. refreshUI then fills in the
 * currency, account type, name and balance. Clicks open the currency and type pickers or run
 * doSave, which checks the input and posts it to the create or update URL. Every request goes
 * through go, which builds an OkHttp call from the shared HMRequest settings, tracks it in
 * hmRequstCallList and parses the reply into the requested model class. go calls back only while
 * the activity is still alive.
 */
package com.hm.cashbook.ui.activity.account

import android.text.TextUtils
import android.view.View
import com.google.gson.Gson
import com.hm.cashbook.R
import com.hm.cashbook.app.App
import com.hm.cashbook.app.AppData
import com.hm.cashbook.http.Account
import com.hm.cashbook.http.AccountModel
import com.hm.cashbook.http.AccountType
import com.hm.cashbook.http.Currency
import com.hm.cashbook.http.HttpUrl
import com.hm.library.app.HMApp
import com.hm.library.base.BaseActivity
import com.hm.library.expansion.length
import com.hm.library.expansion.then
import com.hm.library.http.BaseModel
import com.hm.library.http.HMModel
import com.hm.library.http.HMRequest
import com.hm.library.http.Method
import com.hm.library.http.okhttp.OkHttpUtils
import com.hm.library.http.okhttp.callback.Callback
import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.ArgumentUtil
import com.hm.library.util.GsonUtil
import com.orhanobut.logger.Logger
import com.ralnevan.chujian.expansion.greenStyle
import com.zenlarix.housekeeper.helper.UIHelper
import kotlinx.android.synthetic.main.activity_account_edit.*
import java.util.Date
import okhttp3.Call
import okhttp3.Response

/**
 * 账户创建或修改
 */
class AccountCreateOrEditActivity : BaseActivity() {

    /**
     * 0 selects create mode; a positive value is the account sent as "id" in the detail and update
     * requests.
     */
    var id = 0
    /**
     * Stays null in create mode, which makes refreshUI return before filling the name and balance
     * fields.
     */
    var data: Account? = null

    /**
     * Set by a picker or by the AppData lookup in refreshUI; once set, refreshUI reuses it instead
     * of looking it up again, and doSave sends its id, or 0 while it is null.
     */
    var currency: Currency? = null
    var accountType: AccountType? = null

    override fun setUIParams() {
        greenStyle()
        layoutResID = R.layout.activity_account_edit
    }

    override fun checkParams(): Boolean {
        // A missing extra gives 0, so the screen opens in create mode; it always returns true, so
        // any intent is accepted.
        id = intent.getIntExtra(ArgumentUtil.ID, 0)

        return true
    }

    override fun initUI() {
        setTitle((id == 0) then "创建账户" ?: "编辑账户")

        // These three views are routed to onClick.
        bindClicker(R.id.tv_currency, R.id.tv_account_type, R.id.btn_save)

        super.initUI()
    }

    override fun loadData() {
        if (id > 0) {
            showLoadProgerss(false)

            val params = App.instance.createParams()
            params["id"] = id
            params["type"] = "simple"

            /** 请求 */
            go(HttpUrl.account_detail, params, AccountModel::class.java, {
                // A failed detail request shows a warning and closes the screen, since there is
                // nothing to edit.
                showTipsWarning(null)
                finish()
            }) { model ->
                if (model.data != null && model.hm_valid) {
                    cancelLoadProgerss()
                    data = model.data
                    refreshUI()
                } else {
                    showTipsWarning(model.hm_message)
                    finish()
                }
            }
        } else {
            refreshUI()
        }
    }

    override fun refreshUI() {
        if (currency != null) {
            tv_currency.text = currency?.get_display()
        } else {
            // In create mode, 0 is passed as the id; the callback stores the result so later
            // refreshes skip the lookup.
            AppData.getCurrencyById((data == null) then 0 ?: data!!.currency_id) {
                currency = it
                tv_currency.text = currency?.get_display()
            }
        }

        if (accountType != null) {
            tv_account_type.text = accountType?.name
        } else {
            AppData.getAccountTypeById((data == null) then 0 ?: data!!.account_type_id) {
                accountType = it
                tv_account_type.text = accountType?.name
            }
        }

        // In create mode it stops here, so the text fields stay empty and super.refreshUI is not
        // called.
        data ?: return
        ed_name.setText(data?.name)
        // Shows two decimals, so a balance of 12.5 appears as "12.50"; the description field is
        // not filled here.
        ed_balance.setText(String.format("%.2f", data?.balance))

        super.refreshUI()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            /** 选择账户币种 */
            R.id.tv_currency -> {
                UIHelper.showCurrency(this) {
                    currency = it
                    tv_currency.text = currency?.get_display()
                }
            }
            /** 选择账户类型 */
            R.id.tv_account_type -> {
                UIHelper.showAccountType(this) {
                    accountType = it

                    tv_account_type.text = accountType?.name
                }
            }
            /** 保存 */
            R.id.btn_save -> {
                doSave()
            }
        }
    }

    /**
     * 请求
     */
    private fun doSave() {
        // The name is trimmed first, so leading and trailing spaces do not count toward the 2–10
        // length check.
        val name = ed_name.text.trim().toString()
        val desc = ed_desc.text.trim().toString()

        if (!name.length(2, 10)) {
            showTipsWarning("账户名在2～10位之间")
            return
        }

        // Empty or non-numeric text gives null and stops the save; "12.5" passes as 12.5.
        val balance = ed_balance.text.toString().toFloatOrNull()
        if (balance == null) {
            showTipsWarning("余额格式不正确")
            return
        }
        // A currency or type that was never resolved or picked is sent as 0.
        val currency_id = currency?.id ?: 0
        val account_type_id = accountType?.id ?: 0

        val params = App.instance.createParams()
        params["name"] = name
        params["balance"] = balance
        params["currency_id"] = currency_id
        params["account_type_id"] = account_type_id
        // The description is sent only when it is not empty.
        if (!TextUtils.isEmpty(desc)) {
            params["desc"] = desc
        }
        if (id > 0) {
            params["id"] = id
        }

        // id 0 posts to the create URL; any other id posts to the update URL.
        val url = (id == 0) then HttpUrl.account_create ?: HttpUrl.account_update

        // Both the failure and the result callbacks below close this dialog.
        showLoading("请稍候", false, false)

        go(url, params, BaseModel::class.java, {
            cancelLoading()
        }) { model ->
            cancelLoading()

            // On an invalid result the screen stays open so the user can correct the input.
            if (model.hm_valid) {
                // This is a companion flag, so it stays true after this screen closes.
                hasUpdated = true
                showTipsSuccess(model.hm_message)
                finish(500L)
            }
        }
    }

    /**
     * 发起请求，出错时回调 onFailed，收到结果时回调 completion
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : HMModel> go(
        url: String,
        params: HashMap<String, Any>,
        clazz: Class<T>,
        onFailed: () -> Unit,
        completion: (T) -> Unit
    ) {
        // The global request settings are read once per call; the method picks a GET builder, or a
        // POST builder that sends JSON only for POST_JSON.
        val method = HMRequest.method
        val header = HMRequest.header
        val needToastMSG = HMRequest.baseNeedToastMSG

        val builder = when (method) {
            Method.GET -> OkHttpUtils.get()
            else -> OkHttpUtils.post(method == Method.POST_JSON)
        }

        for (key in params.keys) {
            // Each value is sent as its toString, so a balance of 12.5f becomes "12.5".
            builder.addParams(key, params[key].toString())
        }

        var headerLog = "\nheader:"
        for (key in header.keys) {
            builder.addHeader(key, header[key])
            headerLog += key + "=" + header[key] + "&"
        }
        // Drops the trailing "&"; with no headers it cuts the ":" from "\nheader:" instead.
        headerLog = headerLog.substring(0, headerLog.length - 1)

        builder.addHeader("User-Agent", HMApp.deviceInfo.toString())

        // The full URL is used only for logging; the request itself gets the bare url and the
        // builder parameters.
        val fullURL = HMRequest.getFullURL(url, params)
        Logger.t("HMRequest").w("${Date()}\n$method\nurl:$fullURL$headerLog")

        val call: RequestCall = builder.url(url).build()
        call.connTimeOut(HMRequest.connTimeOut)
        call.readTimeOut(HMRequest.readTimeOut)
        call.writeTimeOut(HMRequest.writeTimeOut)

        // 清理已响应的请求，并记录当前请求
        if (!isFinishing && !isDestroyed) {
            try {
                val callList = hmRequstCallList
                for (i in callList.size - 1 downTo 0) {
                    if (callList[i].hasResponsed()) {
                        callList.removeAt(i)
                    }
                }
                hmRequstCallList.add(call)
            } catch (e: Exception) {
            }
        }

        call.execute(object : Callback<HMModel>() {

            // The body is read once here; a read or parse failure returns null.
            override fun parseNetworkResponse(response: Response, id: Int): HMModel? {
                try {
                    val json = response.body()?.string()
                    Logger.t("HMRequest").w(json.toString())
                    Logger.t("HMRequest").json(json.toString())
                    return Gson().fromJson(json, clazz)
                } catch (e: Exception) {
                    Logger.e(e.message.toString())
                    return null
                }
            }

            override fun onError(c: Call, e: Exception, id: Int) {
                // Marks the call as answered so the next pruning pass removes it.
                call.setHasResponse(true)

                // 错误信息本身可能就是一个结果
                try {
                    // If the error message parses as a model, it is handled as a normal response
                    // and onFailed is not called.
                    val model: HMModel? = Gson().fromJson(e.message, clazz)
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
                    // The parsed error text is shown only when the settings ask for toasts; the
                    // loading dialog is closed either way while the screen is alive.
                    val msg = HMRequest.parse.parseError(url, e)
                    if (!isFinishing && !isDestroyed) {
                        if (needToastMSG) {
                            HMRequest.showMessage.invoke(this@AccountCreateOrEditActivity, msg)
                        }
                        cancelLoading()
                    }
                } catch (e1: Exception) {
                    Logger.e(e1.message.toString())
                }

                if (!isFinishing && !isDestroyed) {
                    onFailed()
                }
            }

            override fun onResponse(response: HMModel, id: Int) {
                try {
                    call.setHasResponse(true)

                    // completion runs whether or not checkResult passes; the failing branch only
                    // adds an error log.
                    if (!HMRequest.checkResult(needToastMSG, response, this@AccountCreateOrEditActivity)) {
                        Logger.t("HMRequest").e("error\nurl:$fullURL$headerLog\n" + GsonUtil.instance.toJson(response))
                        if (!isFinishing && !isDestroyed) {
                            // The cast matches clazz, which was used to parse the response.
                            completion(response as T)
                        }
                        return
                    }

                    if (!isFinishing && !isDestroyed) {
                        completion(response as T)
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
        }, 0)
    }

    /**
     * The flag is never reset in this class, so once any save succeeds it stays true for the rest
     * of the process.
     */
    companion object {
        /** 是否有更新数据 */
        var hasUpdated = false
    }

}
