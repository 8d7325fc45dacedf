/*
 * Keeps app storage paths as strings derived from Root: download and cache folders, each with apk,
 * photo or video subfolders. They default to the app's files directory, and init rebuilds them all
 * under another root.
 */
package com.hm.library.app

import android.text.TextUtils
import com.orhanobut.logger.Logger

object Path {

    var Root: String

    var Download: String

    var Download_Apk: String

    var Download_Photo: String

    var Download_Video: String

    var Cache: String

    var Cache_Photo: String

    var Cache_Video: String

    var Base_Prefix_Resource: String

    init {
        Root = HMApp.instance.filesDir.absolutePath
        Download = "$Root/download"
        Download_Apk = "$Download/apk"
        Download_Photo = "$Download/photo"
        Download_Video = "$Download/Video"
        Cache = "$Root/cache"
        Cache_Photo = "$Cache/photo"
        Cache_Video = "$Cache/Video"
        Base_Prefix_Resource = ""
    }

    /**
     * A null or empty root falls back to the files directory; for example, "/x" gives Download_Apk
     * "/x/download/apk". Base_Prefix_Resource keeps its value.
     */
    fun init(root: String? = null) {
        if (TextUtils.isEmpty(root)) {
            Root = HMApp.instance.filesDir.absolutePath
            Logger.e("Path init default:$root")
        } else {
            Root = root!!
            Logger.e("Path init with:$root")
        }
        Download = "$Root/download"
        Download_Apk = "$Download/apk"
        Download_Photo = "$Download/photo"
        Download_Video = "$Download/Video"
        Cache = "$Root/cache"
        Cache_Photo = "$Cache/photo"
        Cache_Video = "$Cache/Video"
    }
}
