package com.hm.library.app

/**
 * 接口结果的内存缓存，以完整地址为键
 */
object Cacher {
    private val cache = HashMap<String, Any?>()

    @Synchronized
    fun set(key: String, value: Any?) {
        cache[key] = value
    }

    @Synchronized
    fun clear() {
        cache.clear()
    }
}
