package com.hm.cashbook.http

import com.hm.library.http.DataModel

/**
 * @Class: 用户信息
 */
class UserInfoModel: DataModel<UserInfo>()
