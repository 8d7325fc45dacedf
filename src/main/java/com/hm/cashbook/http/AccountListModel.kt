package com.hm.cashbook.http

import com.hm.library.http.DataModel

/**
 * @Class: 账户列表
 */
class AccountListModel : DataModel<AccountList>()
