/*
 * Builds a POST request to url whose body holds the collected params. With json true they are
 * serialised into one JSON object by GsonUtil; otherwise they become URL-encoded form fields.
 * Headers come from newRequest.
 */
package com.hm.library.http.okhttp.builder

import com.hm.library.http.okhttp.request.RequestCall
import com.hm.library.util.GsonUtil
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody

class PostFormBuilder(private val json: Boolean) : OkHttpRequestBuilder<PostFormBuilder>() {
    override fun build(): RequestCall {
        val body = if (json) {
            RequestBody.create(MediaType.get("application/json; charset=utf-8"), GsonUtil.instance.toJson(params))
        } else {
            val form = FormBody.Builder()
            for ((key, value) in params) {
                form.add(key, value)
            }
            form.build()
        }
        return RequestCall(newRequest().url(url).post(body).build())
    }
}
