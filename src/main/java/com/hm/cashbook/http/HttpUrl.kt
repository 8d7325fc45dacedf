package com.hm.cashbook.http

import com.hm.library.app.Config

/**
 * @Class: 接口
 */
object HttpUrl {
    // 自己服务器，按 Config.Mode 选择地址
    val host: String
        get() {
            // Read again on every access, so each URL follows Config.Host (when set, this
            // machine's server) or Config.Mode at call time. Modes other than 1–3 fall back to the
            // last host.
            return Config.Host ?: when (Config.Mode) {
                1 -> { "https://pre.cashbook.example" }
                2 -> { "http://203.0.113.10" }
                3 -> { "http://203.0.113.20" }
                else -> { "https://cashbook.example" }
            }
        }

    private val api_version = "api"

    // 用户
    val user_login: String
        get() = "$host/$api_version/user/login"
    val user_register: String
        get() = "$host/$api_version/user/register"

    val token_check: String
        get() = "$host/$api_version/token/check"

    val version_check: String
        get() = "$host/$api_version/version/check"

    val person_home: String
        get() = "$host/$api_version/person/home"

    // 账户
    val account_list: String
        get() = "$host/$api_version/account/list"

    val account_detail: String
        get() = "$host/$api_version/account/detail"

    val account_create: String
        get() = "$host/$api_version/account/create"

    val account_update: String
        get() = "$host/$api_version/account/update"

    val account_delete: String
        get() = "$host/$api_version/account/delete"

    // 配置
    val config_currencyList: String
        get() = "$host/$api_version/biz_config/currencyList"

    val config_typeList: String
        get() = "$host/$api_version/biz_config/typeList"

    val config_accountTypeList: String
        get() = "$host/$api_version/biz_config/accountTypeList"
}
