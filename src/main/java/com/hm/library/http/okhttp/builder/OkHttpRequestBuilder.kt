/*
 * Holds the url, params and headers that request builders share and fills them through chained
 * setters. Subclasses turn this state into a RequestCall in build. The self type T lets each
 * setter return the concrete builder, so calls chain without casts.
 */
package com.hm.library.http.okhttp.builder

import com.hm.library.http.okhttp.request.RequestCall
import okhttp3.Request

abstract class OkHttpRequestBuilder<T : OkHttpRequestBuilder<T>> {
    protected var url: String = ""
    protected val params = LinkedHashMap<String, String>()
    protected val headers = LinkedHashMap<String, String>()

    @Suppress("UNCHECKED_CAST")
    fun url(url: String): T {
        this.url = url
        return this as T
    }

    @Suppress("UNCHECKED_CAST")
    fun addParams(key: String, value: String?): T {
        // A null value is stored as an empty string. A repeated key replaces the earlier value but
        // keeps its first position, because LinkedHashMap keeps the insertion order.
        params[key] = value ?: ""
        return this as T
    }

    @Suppress("UNCHECKED_CAST")
    fun addHeader(key: String, value: String?): T {
        headers[key] = value ?: ""
        return this as T
    }

    protected fun newRequest(): Request.Builder {
        val builder = Request.Builder()
        for ((key, value) in headers) {
            builder.header(key, value)
        }
        return builder
    }

    abstract fun build(): RequestCall
}
