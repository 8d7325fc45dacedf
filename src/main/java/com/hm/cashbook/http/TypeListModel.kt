package com.hm.cashbook.http

import com.hm.library.http.ListDataModel

/**
 * @Class: 类型列表
 */
class TypeListModel : ListDataModel<Type>()
