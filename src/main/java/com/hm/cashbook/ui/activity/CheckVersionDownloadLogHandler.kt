/*
 * Does the same mapping for CheckVersionServerCallback but logs every result code first, so codes
 * other than 0, 1 and -1 are only logged.
 */
package com.hm.cashbook.ui.activity

import com.hm.library.ui.resource.tiptoast.TipsToast
import com.orhanobut.logger.Logger

// 下载结果处理（带日志）：0、1 直接回调，-1 提示下载失败后回调
fun CheckVersionDownloadLogHandler(outer: CheckVersionServerCallback) : (Int)->Unit = {
    Logger.e("it:$it")
    when (it) {
        0, 1 -> {
            outer.callback(true)
        }
        -1 -> {
            TipsToast.showTipsWarning("下载失败，请稍后再试")
            outer.callback(true)
        }
    }
}
