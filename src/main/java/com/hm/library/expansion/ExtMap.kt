/*
 * Returns the value for key, or defaultValue when it is absent or null.
 */
package com.hm.library.expansion

fun <K, V> Map<K, V>.get(key: K,defaultValue:V): V {
    try {
        if (containsKey(key)) {
            return get(key)!!
        }
    } catch (e: Exception) {

    }
    return defaultValue
}
