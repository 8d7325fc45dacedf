package com.hm.cashbook.http

import com.hm.library.http.ListDataModel

/**
 * @Class: 币种
 */
class CurrencyListModel : ListDataModel<Currency>()
