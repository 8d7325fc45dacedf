package com.hm.cashbook.http

import java.io.Serializable

/**
 * @Class: 用户信息
 */
class UserInfo : Serializable {
    var id: Int = 0
    var account: String? = null
    var token: String? = null
    var nickname: String? = null
    var bio: String? = null
    var mobile: String? = null
    var email: String? = null
    var avatar: String? = null
    var score: Int = 0
}
