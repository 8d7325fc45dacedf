/*
 * Three constants that name request kinds: GET, POST and POST_JSON.
 */
package com.hm.library.http

enum class Method {
    GET, POST, POST_JSON
}
