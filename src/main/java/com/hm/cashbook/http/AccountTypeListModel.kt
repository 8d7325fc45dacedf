package com.hm.cashbook.http

import com.hm.library.http.ListDataModel

/**
 * @Class: 账户类型列表
 */
class AccountTypeListModel: ListDataModel<AccountType>()
