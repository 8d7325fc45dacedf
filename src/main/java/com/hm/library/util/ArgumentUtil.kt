/*
 * Holds constant key strings shared across the library under one object.
 */
package com.hm.library.util

/**
 * 常用参数
 */
object ArgumentUtil {
    val URL = "URL"
    val TITLE = "TITLE"
    val ID = "ID"
    val IDS = "IDS"
    val OBJ = "OBJ"
    val LIST = "LIST"
    val TYPE = "TYPE"
    val INDEX = "INDEX"
    val Order = "ORDER"

}
