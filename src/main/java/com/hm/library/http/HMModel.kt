package com.hm.library.http

/**
 * 所有接口返回模型的基类：是否成功、提示信息、结果码
 */
abstract class HMModel {
    abstract var hm_valid: Boolean
    abstract var hm_message: String
    abstract var hm_code: Int
}
