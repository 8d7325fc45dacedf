/*
 * Callback base with empty default hooks; subclasses override only what they need.
 */
package com.hm.library.http

open class HttpResponse<T> {

    open fun onError(ex: Exception, parse: String) {

    }

    open fun onResponse(response: T) {

    }

    open fun onResponse(progress: Float, response: T) {

    }
}
