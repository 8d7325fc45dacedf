package com.hm.cashbook.http

/**
 * @Class: 账户能力
 */
class AccountCapital {
    /**
     * 资产
     */
    var assets: Float = 0.toFloat()
    /**
     * 负债
     */
    var liabilities: Float = 0.toFloat()
    /**
     * 净资产
     */
    var net_worth: Float = 0.toFloat()
}
