/*
 * Grid layout manager whose layout pass catches an IndexOutOfBoundsException thrown by the
 * superclass, prints its stack trace and returns, so that pass ends without finishing.
 */
package com.hm.library.ui.resource.recyclerView

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** GridLayoutManager that survives the "Inconsistency detected" crash after a data change. */
class HMGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }
}
