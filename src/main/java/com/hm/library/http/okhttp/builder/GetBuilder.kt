/*
 * Builds a GET request by appending each stored param to url as a query parameter. It copies the
 * headers and wraps the request in a RequestCall.
 */
package com.hm.library.http.okhttp.builder

import com.hm.library.http.okhttp.request.RequestCall
import okhttp3.HttpUrl

class GetBuilder : OkHttpRequestBuilder<GetBuilder>() {
    override fun build(): RequestCall {
        val httpUrl = HttpUrl.get(url).newBuilder()
        for ((key, value) in params) {
            httpUrl.addQueryParameter(key, value)
        }
        return RequestCall(newRequest().url(httpUrl.build()).get().build())
    }
}
