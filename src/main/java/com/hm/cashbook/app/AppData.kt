/*
 * Keeps three server-side configuration lists (currencies, account types and bill types) cached in
 * a singleton, and fetches each one only when its cache is empty or a reload is forced. loadConfig
 * runs the three loaders in a fixed order and reports one overall success flag. Each loader passes
 * its list to the caller through a callback. After a request, that list is the fresh data or, on
 * failure, whatever was cached before. The lookup methods reuse these loaders and search the list
 * they return.
 */
package com.hm.cashbook.app

import com.hm.cashbook.http.AccountType
import com.hm.cashbook.http.AccountTypeListModel
import com.hm.cashbook.http.Currency
import com.hm.cashbook.http.CurrencyListModel
import com.hm.cashbook.http.HttpUrl
import com.hm.cashbook.http.Type
import com.hm.cashbook.http.TypeListModel
import com.hm.library.expansion.then
import com.hm.library.http.HMRequest
import com.hm.library.ui.resource.tiptoast.TipsToast

object AppData {

    /**
     * 货币列表
     */
    private var currencyList: List<Currency>? = null

    /**
     * 账户类型列表
     */
    private var accountTypeList: List<AccountType>? = null

    /**
     * 账单类型列表
     */
    private var typeList: List<Type>? = null

    /**
     * The account-type load starts only inside the currency callback, and the bill-type load only
     * inside that one. An empty or null result at any stage skips the later loads, so the callback
     * gets false exactly once.
     */
    fun loadConfig(callback: (Boolean) -> Unit = {}) {
        loadCurrencyList({
            if (!it.isNullOrEmpty()) {
                loadAccountType({
                    if (!it.isNullOrEmpty()) {
                        loadType({
                            if (!it.isNullOrEmpty()) {
                                callback(true)
                            } else {
                                callback(false)
                            }
                        })
                    } else {
                        callback(false)
                    }
                })
            } else {
                callback(false)
            }
        })
    }

    fun loadCurrencyList(callback: (List<Currency>?) -> Unit = {}, reload: Boolean = false) {
        if (!reload) {
            // A non-empty cache answers at once with no request. An empty list counts as missing
            // and is fetched again.
            if (null != currencyList && currencyList!!.size > 0) {
                callback(currencyList!!)
                return
            }
        }
        HMRequest.go<CurrencyListModel>(HttpUrl.config_currencyList) {
            // On a null or invalid response the cache is left untouched. The callback then still
            // gets the earlier list, or null if nothing was ever loaded.
            if (it == null || !it.hm_valid) {
                TipsToast.showTipsWarning(it?.msg)
            } else {
                currencyList = it.data
            }
            callback(currencyList)
        }
    }

    fun loadAccountType(
        callback: (List<AccountType>?) -> Unit = {},
        reload: Boolean = false
    ) {
        if (!reload) {
            if (null != accountTypeList && accountTypeList!!.size > 0) {
                callback(accountTypeList!!)
                return
            }
        }
        HMRequest.go<AccountTypeListModel>(HttpUrl.config_accountTypeList) {
            if (it == null || !it.hm_valid) {
                TipsToast.showTipsWarning(it?.msg)
            } else {
                // A valid response replaces the cache with whatever data it carries, even an empty
                // list.
                accountTypeList = it.data
            }
            callback(accountTypeList)
        }
    }

    fun loadType(
        callback: (List<Type>?) -> Unit = {},
        reload: Boolean = false
    ) {
        if (!reload) {
            // Uses the same cache rule as loadCurrencyList, so reload = true always forces a
            // request.
            if (null != typeList && typeList!!.size > 0) {
                callback(typeList!!)
                return
            }
        }
        HMRequest.go<TypeListModel>(HttpUrl.config_typeList) {
            if (it == null || !it.hm_valid) {
                TipsToast.showTipsWarning(it?.msg)
            } else {
                typeList = it.data
            }
            callback(typeList)
        }
    }

    fun getCurrencyById(id: Int, callback: (Currency?) -> Unit = {}) {
        loadCurrencyList({ list ->
            // id 为 0 时取列表第一项，否则按 id 查找
            var currency: Currency? = (id == 0).then(list?.firstOrNull())
            // If nothing was picked above, a linear scan looks for a matching id. No match or a
            // null list passes null to the callback.
            if (currency == null && null != list) {
                for (c in list) {
                    if (id == c.id) {
                        currency = c
                        break
                    }
                }
            }
            callback(currency)
        })
    }

    fun getAccountTypeById(id: Int, callback: (AccountType?) -> Unit = {}) {
        // Uses the same lookup as getCurrencyById, over the account-type list.
        loadAccountType({ list ->
            // id 为 0 时取列表第一项，否则按 id 查找
            var type: AccountType? = (id == 0).then(list?.firstOrNull())
            if (type == null && null != list) {
                for (c in list) {
                    if (id == c.id) {
                        type = c
                        break
                    }
                }
            }
            callback(type)
        })
    }
}
