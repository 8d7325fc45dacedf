/*
 * Response model that adds a nullable list of T, named data, to BaseModel.
 */
package com.hm.library.http

/**
 * data 为列表的返回模型
 */
open class ListDataModel<T> : BaseModel() {
    var data: List<T>? = null
}
