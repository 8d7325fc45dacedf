package com.hm.library.ui.resource.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A row with a swipe menu. The first child is the content, the second the menu, laid out just to
 * the right of the content (off screen). Dragging left reveals the menu, dragging right or
 * [resetStatus] hides it. Touches become a drag only after a horizontal move past the touch slop,
 * so plain clicks still reach the content and the menu's buttons.
 */
class EasySwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null

    private val menuWidth: Int
        get() = if (childCount > 1) getChildAt(1).measuredWidth else 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (childCount == 0) return
        val content = getChildAt(0)
        val l = paddingLeft
        val t = paddingTop
        content.layout(l, t, l + content.measuredWidth, t + content.measuredHeight)
        if (childCount > 1) {
            val menu = getChildAt(1)
            menu.layout(content.right, t, content.right + menu.measuredWidth, t + menu.measuredHeight)
        }
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(ev)
            MotionEvent.ACTION_MOVE -> if (!dragging) startDragIfNeeded(ev)
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onDown(ev)
                super.onTouchEvent(ev)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && startDragIfNeeded(ev)) {
                    // Drop the pressed state so that the drag is not taken for a click.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                if (dragging) {
                    val target = (scrollX + (lastX - ev.x)).toInt().coerceIn(0, menuWidth)
                    scrollTo(target, 0)
                    lastX = ev.x
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // A left drag opens once a quarter of the menu shows; a right drag closes once a
                // quarter is hidden.
                val open = if (ev.x < downX) scrollX > menuWidth / 4 else scrollX > menuWidth * 3 / 4
                smoothScrollTo(if (open) menuWidth else 0)
                return true
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun onDown(ev: MotionEvent) {
        downX = ev.x
        downY = ev.y
        lastX = ev.x
        dragging = false
        animator?.cancel()
    }

    private fun startDragIfNeeded(ev: MotionEvent): Boolean {
        val dx = ev.x - downX
        val dy = ev.y - downY
        if (menuWidth > 0 && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
            dragging = true
            lastX = ev.x
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragging
    }

    private fun smoothScrollTo(x: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofInt(scrollX, x).apply {
            duration = 200
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }

    /** Hides the menu at once. */
    fun resetStatus() {
        animator?.cancel()
        scrollTo(0, 0)
    }
}
