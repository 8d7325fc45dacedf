/*
 * Holds the personal home screen data: user info, background image, and statistics and list
 * entries, all nullable.
 */
package com.hm.cashbook.http

import java.util.ArrayList

class MineHomeData {
    /**
     * userinfo
     */
    var userinfo: UserInfo? = null

    /**
     * 背景
     */
    var backgroud: String? = null

    /**
     * 统计信息
     */
    var statistics: ArrayList<NormalData>? = null
    /**
     * 列表
     */
    var list: ArrayList<NormalData>? = null
}
