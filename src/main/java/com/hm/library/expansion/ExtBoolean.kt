package com.hm.library.expansion

/**
 * 条件为真时取 value，否则为 null，常与 ?: 连用：(a > b) then x ?: y
 */
infix fun <T> Boolean.then(value: T?): T? = if (this) value else null

/**
 * 两个参数的形式：then(condition, value)
 */
@JvmName("thenIf")
fun <T> then(condition: Boolean, value: T?): T? = if (condition) value else null
