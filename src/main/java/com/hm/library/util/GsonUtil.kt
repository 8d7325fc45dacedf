/*
 * One Gson instance shared across the whole process.
 */
package com.hm.library.util

import com.google.gson.Gson

object GsonUtil {
    val instance = Gson()
}
