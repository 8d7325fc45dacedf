package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 账户
 */
class Account : Serializable {
    var id: Int = 0
    var name: String? = null
    /**
     * 余额
     */
    var balance: Float = 0f
    var currency_id: Int = 0
    var account_type_id: Int = 0
    var desc: String? = null
    /**
     * 账户类型
     */
    var accounttype: AccountType? = null
}
