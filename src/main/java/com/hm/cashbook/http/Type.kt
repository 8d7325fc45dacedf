package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 账单类型
 */
class Type : Serializable {
    var id: Int = 0
    var name: String? = null
}
