/*
 * Response base that maps the raw code and msg onto HMModel's hm_ fields. The getters ignore their
 * backing fields, so setters have no visible effect.
 */
package com.hm.library.http

import java.io.Serializable

open class BaseModel : HMModel(), Serializable {
    var code = -1
    var msg = ""
    /**
     * Validity comes from comparing code with HMRequest.code_success.
     */
    override var hm_valid: Boolean = false
        get() = code == HMRequest.code_success
        set(hm_valid) {
            field = hm_valid
        }
    override var hm_message: String = ""
        get() = msg
        set(hm_message) {
            field = hm_message
        }
    override var hm_code: Int = -1
        get() = code
        set(hm_code) {
            field = hm_code
        }

}
