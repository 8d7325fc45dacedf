package com.hm.library.app

object Config {
    /**
     * 服务器模式，HttpUrl 据此选择地址
     */
    var Mode = 0

    /**
     * 指向本机服务器的地址（如 http://127.0.0.1:8080），默认不设置；设置后 HttpUrl 与版本检查都改用它
     */
    var Host: String? = null
}
