/*
 * True for null or zero length; a string of spaces is not empty.
 */
package com.hm.library.util

object TextUtil {
    fun isEmpty(text: CharSequence?) = text == null || text.isEmpty()
}
