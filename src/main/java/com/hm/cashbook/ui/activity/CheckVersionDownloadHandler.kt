/*
 * Builds the download-result listener for checkVersion: codes 0 and 1 call callback(true); -1
 * shows a failure toast first; others are ignored.
 */
package com.hm.cashbook.ui.activity

import com.hm.library.ui.resource.tiptoast.TipsToast

//下载结果处理：0、1 直接回调，-1 提示下载失败后回调
fun CheckVersionDownloadHandler(outer: CheckVersionCallback): (Int) -> Unit = {
    when (it) {
        0, 1 -> outer.callback(true)
        -1 -> {
            TipsToast.showTipsWarning("下载失败，请稍后再试")
            outer.callback(true)
        }
    }
}
