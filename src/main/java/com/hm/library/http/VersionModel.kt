/*
 * Response model whose data is one VersionInfo. VersionInfo holds title, version, note, url and
 * the force flag, all as nullable strings.
 */
package com.hm.library.http

/**
 * 版本检查的返回模型
 */
open class VersionModel : DataModel<VersionModel.VersionInfo>() {

    class VersionInfo {
        var title: String? = null
        var version: String? = null
        var note: String? = null
        var url: String? = null
        /**
         * "1" 为强制更新
         */
        var force: String? = null
    }
}
