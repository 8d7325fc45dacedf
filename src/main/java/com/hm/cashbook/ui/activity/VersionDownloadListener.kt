/*
 * Turns a download status code into the boolean callback: 0 and 1 pass true, -1 shows a failure
 * warning and still passes true, and any other code does nothing.
 */
package com.hm.cashbook.ui.activity

import com.hm.library.ui.resource.tiptoast.TipsToast

class VersionDownloadListener(private val logoActivity: LogoActivity,private val callback: (Boolean) -> Unit) : (Int) -> Unit{
    override fun invoke(it: Int) {
        
        when (it) {
            0, 1 -> {
                callback(true)
            }
            -1 -> {
                TipsToast.showTipsWarning("下载失败，请稍后再试")
                callback(true)
            }
        }
    }

}
