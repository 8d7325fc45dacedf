/*
 * Acts on a load result for the splash screen. A false result exits the app through App; a true
 * result opens MainActivity after a delay and then finishes LogoActivity.
 */
package com.hm.cashbook.ui.activity

import com.hm.cashbook.app.App
import com.hm.library.expansion.then
import org.jetbrains.anko.startActivity

class GoMainCallback(private val logoActivity: LogoActivity,private val time:Long) : (Boolean) -> Unit{
    override fun invoke(loaded: Boolean) {
        when (loaded) {
            false -> {
                App.instance.exit()
            }
            else -> {
                // The elvis falls back to 500 ms whenever then yields null; the 1500 ms case is
                // tied to fewer than 2000 ms having passed since time.
                val delay = (System.currentTimeMillis() - time < 2000).then(1500L) ?: 500L
                logoActivity.runDelayed({
                    logoActivity.startActivity<MainActivity>()
                    logoActivity.finish(500)
                }, delay)
            }
        }
    }

}
