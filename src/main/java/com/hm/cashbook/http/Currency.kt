package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 币种
 */
class Currency : Serializable {
    var id: Int = 0
    var name: String? = null
    var symbol: String? = null

    /**
     * 显示的名称，如 "人民币(¥)"
     */
    fun get_display(): String = if (symbol.isNullOrEmpty()) "$name" else "$name($symbol)"
}
