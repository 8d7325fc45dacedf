/*
 * Linear layout manager whose layout pass catches an IndexOutOfBoundsException thrown by the
 * superclass, prints its stack trace and returns early from that pass.
 */
package com.hm.library.ui.resource.recyclerView

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** LinearLayoutManager that survives the "Inconsistency detected" crash after a data change. */
class HMLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }
}
