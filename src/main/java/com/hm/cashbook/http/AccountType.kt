package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 账户类型
 */
class AccountType : Serializable {
    var id: Int = 0
    var name: String? = null
}
