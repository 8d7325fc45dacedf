/*
 * Holds an account list response: header image, capital totals and the accounts.
 */
package com.hm.cashbook.http

class AccountList {
    /**
     * 顶部图片
     */
    var backgroud: String? = null

    /**
     * 账户能力
     */
    var capital: AccountCapital? = null

    /**
     * 账户列表
     */
    var list: List<Account>? = null

}
