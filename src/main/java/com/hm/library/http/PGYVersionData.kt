/*
 * Holds a version-check payload as nullable strings and derives typed views of it. The version
 * indexes are parsed with toLong, and _versionInfo copies the fields into a
 * VersionModel.VersionInfo.
 */
package com.hm.library.http

import android.text.TextUtils

import com.hm.library.expansion.then

open class PGYVersionData {
    var buildBuildVersion: String? = null
    var forceUpdateVersion: String? = null
    var forceUpdateVersionNo: String? = null
    var needForceUpdate: String? = null
    var downloadURL: String? = null
    var buildHaveNewVersion: String? = null
    var buildVersionNo: String? = null
    var buildVersion: String? = null
    var buildShortcutUrl: String? = null
    var buildUpdateDescription: String? = null

    /**
     * 最新版本号
     */
    val lastVersionIndex: Long
        get() = TextUtils.isEmpty(buildVersionNo) then(0)?.toLong() ?: buildVersionNo!!
                .toLong()
    /**
     * 最新版本名称
     */
    val lastVersionName: String?
        get() = !TextUtils.isEmpty(buildVersion) then buildVersion

    /**
     * 最新版本下载地址
     */
    val lastVersionUrl: String?
        get() = !TextUtils.isEmpty(downloadURL) then downloadURL

    /**
     * 最新版本内容
     */
    val lastVersionContent: String?
        get() = !TextUtils.isEmpty(buildUpdateDescription) then buildUpdateDescription

    /**
     * 最低有效版本号
     */
    val validVersionIndex: Long
        get() = TextUtils.isEmpty(forceUpdateVersionNo) then(0)?.toLong() ?: forceUpdateVersionNo!!
                .toLong()

    /**
     * 转换格式
     */
    val _versionInfo: VersionModel.VersionInfo
        get() {
            val info = VersionModel.VersionInfo()
            // Only the exact string "true" fills the info. Otherwise a default VersionInfo is
            // returned.
            if (buildHaveNewVersion == "true") {
                // The "1" fallback applies whenever the then expression gives null, including when
                // needForceUpdate is null.
                info.force =
                    ((needForceUpdate == "false") then "0") ?: "1"
                info.version = buildVersion
                info.note = buildUpdateDescription
                info.url = downloadURL
            }
            return info
        }

}
