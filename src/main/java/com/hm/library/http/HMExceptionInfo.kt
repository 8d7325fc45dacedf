package com.hm.library.http

/**
 * 网络错误的解析与处理，HMRequest.parse 持有其实现
 */
interface HMExceptionInfo {
    fun parseError(url: String, e: Exception): String
    fun onError(model: BaseModel)
    fun onError(message: String?)
}
