/*
 * Attaches a file and its MIME type to an intent, picking a content Uri or a plain file Uri by
 * platform level.
 */
package com.hm.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object FileProviderUtil {

    /**
     * 7.0 起经 FileProvider（授权 包名.fileprovider）共享文件，并授予读取权限
     */
    fun setIntentDataAndType(context: Context, intent: Intent, type: String, file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException when no path configured for that
            // provider covers the file.
            intent.setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), type)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.setDataAndType(Uri.fromFile(file), type)
        }
    }
}
