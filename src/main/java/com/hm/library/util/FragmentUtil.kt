/*
 * Replaces a container's fragment in one transaction, optionally with platform fades and a
 * back-stack entry.
 */
package com.hm.library.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object FragmentUtil {

    /**
     * 用 fragment 替换容器中的内容
     */
    fun replace(manager: FragmentManager, containerId: Int, fragment: Fragment, addToBackStack: Boolean, anim: Boolean) {
        val transaction = manager.beginTransaction()
        if (anim) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        transaction.replace(containerId, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        // Commits even after state was saved instead of throwing; such a change can be lost if the
        // activity is later restored.
        transaction.commitAllowingStateLoss()
    }
}
