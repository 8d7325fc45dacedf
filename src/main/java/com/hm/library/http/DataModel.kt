package com.hm.library.http

/**
 * data 为单个对象的返回模型
 */
open class DataModel<T> : BaseModel() {
    var data: T? = null
}
