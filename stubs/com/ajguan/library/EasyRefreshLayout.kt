// Stand-in for the EasyRefreshLayout calls BaseListFragment/BaseListActivity make (the library is not served): a pull-to-refresh container around one content view.
package com.ajguan.library

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView

/** How the layout itself loads more; the app leaves that to its adapter and sets NONE. */
enum class LoadModel { COMMON_MODEL, ADVANCE_MODEL, NONE }

/** A refresh header view may implement this to follow the pull. */
interface IRefreshHeader {
    /** Back at rest, nothing pulled. */
    fun reset()

    /** Being pulled; [reached] is true once releasing would refresh. */
    fun pull(reached: Boolean)

    fun refreshing()

    fun complete()
}

/**
 * Holds one content child (a RecyclerView). Pulling the content down while it is at its top shows
 * the header; releasing past the header's height starts a refresh, which fires onRefreshing once
 * and keeps the header shown until [refreshComplete].
 */
class EasyRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface EasyEvent {
        fun onLoadMore()
        fun onRefreshing()
    }

    private val events = ArrayList<EasyEvent>()
    private var headerView: View = DefaultHeader(context)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false
    private var offset = 0

    var isRefreshing = false
        private set

    init {
        addView(headerView, headerParams())
        applyOffset(0)
    }

    /** The app sets NONE and pages through its adapter; this stand-in never loads more itself. */
    fun setLoadMoreModel(model: LoadModel) {}

    fun addEasyEvent(event: EasyEvent) {
        if (!events.contains(event)) events.add(event)
    }

    /** Replaces the header; a header implementing [IRefreshHeader] follows the pull states. */
    fun setRefreshHeadView(view: View) {
        removeView(headerView)
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        headerView = view
        addView(view, headerParams())
        applyOffset(offset)
        headerState { if (isRefreshing) refreshing() else reset() }
    }

    /** Shows the refreshing header now and fires onRefreshing after [delay] ms. */
    fun autoRefresh(delay: Long) {
        if (isRefreshing) return
        isRefreshing = true
        applyOffset(triggerDistance())
        headerState { refreshing() }
        postDelayed({ if (isRefreshing) fireRefreshing() }, delay)
    }

    /** Ends a refresh: the header is told and hidden again. */
    fun refreshComplete() {
        isRefreshing = false
        dragging = false
        headerState { complete() }
        applyOffset(0)
        headerState { reset() }
    }

    private fun fireRefreshing() {
        for (event in ArrayList(events)) event.onRefreshing()
    }

    private fun content(): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { it !== headerView }

    private fun canPull(): Boolean {
        val content = content() ?: return false
        return isEnabled && !isRefreshing && !content.canScrollVertically(-1)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && canPull() && ev.y - downY > touchSlop) {
                    dragging = true
                    downY = ev.y
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                return canPull()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    if (canPull() && event.y - downY > touchSlop) {
                        dragging = true
                        downY = event.y
                    } else return false
                }
                // Half of the finger's travel, at most twice the trigger distance.
                val pulled = ((event.y - downY) / 2f).toInt().coerceIn(0, triggerDistance() * 2)
                applyOffset(pulled)
                headerState { pull(pulled >= triggerDistance()) }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                if (event.actionMasked == MotionEvent.ACTION_UP && offset >= triggerDistance()) {
                    isRefreshing = true
                    applyOffset(triggerDistance())
                    headerState { refreshing() }
                    fireRefreshing()
                } else {
                    applyOffset(0)
                    headerState { reset() }
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** Moves the content down by [value] px and the header with it, just above the content. */
    private fun applyOffset(value: Int) {
        offset = value
        val headerHeight = headerView.height.takeIf { it > 0 } ?: triggerDistance()
        headerView.translationY = (value - headerHeight).toFloat()
        headerView.visibility = if (value > 0) View.VISIBLE else View.INVISIBLE
        content()?.translationY = value.toFloat()
    }

    private fun triggerDistance(): Int =
        headerView.height.takeIf { it > 0 }
            ?: headerView.measuredHeight.takeIf { it > 0 }
            ?: (DEFAULT_TRIGGER_DP * resources.displayMetrics.density).toInt()

    private inline fun headerState(action: IRefreshHeader.() -> Unit) {
        (headerView as? IRefreshHeader)?.action()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The header's height is known only after layout; keep it placed against the offset.
        applyOffset(offset)
    }

    private fun headerParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP)

    /** The header used when none is set: a centred text "下拉刷新" / "释放刷新" / "正在刷新". */
    private class DefaultHeader(context: Context) : TextView(context), IRefreshHeader {
        init {
            gravity = Gravity.CENTER
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            text = "下拉刷新"
        }

        override fun reset() {
            text = "下拉刷新"
        }

        override fun pull(reached: Boolean) {
            text = if (reached) "释放刷新" else "下拉刷新"
        }

        override fun refreshing() {
            text = "正在刷新"
        }

        override fun complete() {
            text = "刷新完成"
        }
    }

    private companion object {
        const val DEFAULT_TRIGGER_DP = 56
    }
}
