/*
 * Builds its whole view tree in code each time build runs. The tree is a vertical column that
 * holds the page container, a divider line and the tab row. In MODE_CENTER a floating centre
 * button is laid over the bottom. Positions, meaning slots in the row, map to title and icon
 * indices through tabIndex and to fragment indices through fragmentIndex. selectTab is the one
 * path that changes pages: it hides every other added fragment, shows or adds the target in one
 * transaction, and then recolours the tabs. The setters only store values, so a change takes
 * effect at the next build.
 */
package com.hm.library.ui.resource.easynavigation.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.hm.library.R

/**
 * A bottom tab bar that also hosts the pages: a page container above a top line and a row of tabs
 * (icon + title). With mode 1 a raised centre button sits in the middle slot, so 4 titles give 5
 * positions: tab 0, tab 1, centre (2), tab 2, tab 3. With centerAsFragment the centre is a page of
 * its own and position p shows fragment p. Set everything with the chained setters, then [build].
 */
class EasyNavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Rounds half up. For example, 22dp at density 2.75 gives 60.5 plus 0.5, which truncates to
     * 61px.
     */
    private fun dp(value: Int) = (value * density + 0.5f).toInt()

    /**
     * The number of titles fixes the number of tabs. Icons are indexed by tab index, the same as
     * titles, and fragments by fragmentIndex.
     */
    private var titles: Array<String?> = emptyArray()
    private var normalIcons = IntArray(0)
    private var selectIcons = IntArray(0)
    private val fragments = ArrayList<Fragment>()
    private var manager: FragmentManager? = null
    private var listener: ((Int) -> Unit)? = null

    private var normalTextColor = Color.parseColor("#666666")
    private var selectTextColor = Color.parseColor("#333333")
    private var canScroll = false
    private var mode = MODE_NORMAL
    private var centerAsFragment = false
    private var centerNormalImageRes = 0
    private var centerSelectImageRes = 0
    /**
     * The sizes and margins below are in dp and are converted only in build. tabTextSize is in the
     * unit given by textSizeType.
     */
    private var centerIconSize = 36
    private var centerLayoutHeight = 60
    private var navigationHeight = 60
    private var centerLayoutRule = RULE_BOTTOM
    private var centerLayoutBottomMargin = 10
    private var lineColor = Color.parseColor("#f7f7f7")
    private var lineHeight = 1
    private var textSizeType = TypedValue.COMPLEX_UNIT_SP
    private var tabTextSize = 12
    private val tabIconSize = 22

    /** The position shown now, -1 before [build]. */
    var currentPosition = -1
        private set

    /** The centre button (mode 1). */
    val centerImage = ImageView(context)

    /**
     * The page container needs a fixed id because fragments are added into it by that id. The same
     * instance is reused across rebuilds.
     */
    private val contentLayout = FrameLayout(context).apply { id = R.id.hm_navigation_content }
    private val tabLayout = LinearLayout(context)
    /**
     * Holds one entry per slot, with null for the centre slot, so an index into tabViews equals
     * the position.
     */
    private val tabViews = ArrayList<LinearLayout?>()

    private val hasCenter get() = mode == MODE_CENTER
    /**
     * Uses integer division. With 4 titles the centre is slot 2; with 3 titles it is slot 1, so
     * only one tab comes before it.
     */
    private val centerPosition get() = titles.size / 2
    private val slotCount get() = titles.size + if (hasCenter) 1 else 0
    /**
     * Slots after the centre shift back by one. With 4 titles, position 3 reads title 2 and
     * position 4 reads title 3.
     */
    private fun tabIndex(position: Int) = if (hasCenter && position > centerPosition) position - 1 else position
    /**
     * When the centre is not a page, fragments follow titles, so position 4 maps to fragment 3.
     * Otherwise fragments follow positions, and the list needs one extra entry for the centre
     * page.
     */
    private fun fragmentIndex(position: Int) = if (hasCenter && !centerAsFragment) tabIndex(position) else position
    /**
     * Stable tags let build find pages that the fragment manager restored, instead of adding
     * duplicates.
     */
    private fun tagOf(index: Int) = "hm_navigation_page_$index"

    fun titleItems(titles: Array<String?>) = apply { this.titles = titles }
    fun normalIconItems(icons: IntArray) = apply { normalIcons = icons }
    fun selectIconItems(icons: IntArray) = apply { selectIcons = icons }
    fun fragmentList(list: List<Fragment>) = apply { fragments.clear(); fragments.addAll(list) }
    fun fragmentManager(fragmentManager: FragmentManager) = apply { manager = fragmentManager }
    /** Called with the position after each tab selection. */
    fun onTabSelectListener(listener: (Int) -> Unit) = apply { this.listener = listener }
    fun normalTextColor(color: Int) = apply { normalTextColor = color }
    fun selectTextColor(color: Int) = apply { selectTextColor = color }
    /** Kept for callers; pages here switch only through the tabs, never by swiping. */
    fun canScroll(canScroll: Boolean) = apply { this.canScroll = canScroll }
    /** [MODE_NORMAL] or [MODE_CENTER] (raised centre button in the middle slot). */
    fun mode(mode: Int) = apply { this.mode = mode }
    fun centerAsFragment(asFragment: Boolean) = apply { centerAsFragment = asFragment }
    fun centerNormalImageRes(res: Int) = apply { centerNormalImageRes = res }
    fun centerSelectImageRes(res: Int) = apply { centerSelectImageRes = res }
    fun centerIconSize(sizeDp: Int) = apply { centerIconSize = sizeDp }
    fun centerLayoutHeight(heightDp: Int) = apply { centerLayoutHeight = heightDp }
    fun navigationHeight(heightDp: Int) = apply { navigationHeight = heightDp }
    /** [RULE_BOTTOM]: the centre icon sits centerLayoutBottomMargin above the bottom; [RULE_CENTER]: centred in the centre layout. */
    fun centerLayoutRule(rule: Int) = apply { centerLayoutRule = rule }
    fun centerLayoutBottomMargin(marginDp: Int) = apply { centerLayoutBottomMargin = marginDp }
    fun lineColor(color: Int) = apply { lineColor = color }
    fun lineHeight(heightDp: Int) = apply { lineHeight = heightDp }
    /** A TypedValue.COMPLEX_UNIT_* for [tabTextSize]. */
    fun textSizeType(type: Int) = apply { textSizeType = type }
    fun tabTextSize(size: Int) = apply { tabTextSize = size }

    fun build(): EasyNavigationBar {
        // Clears everything from an earlier build. contentLayout and centerImage are reused, so
        // each must leave its old parent before it is added again, or addView would throw.
        removeAllViews()
        (contentLayout.parent as? ViewGroup)?.removeView(contentLayout)
        tabLayout.removeAllViews()
        tabViews.clear()

        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // A height of 0 with weight 1 gives the page container all the height left after the
        // divider and the tab row.
        column.addView(contentLayout, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        column.addView(View(context).apply { setBackgroundColor(lineColor) },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(lineHeight)))
        tabLayout.orientation = LinearLayout.HORIZONTAL
        tabLayout.setBackgroundColor(Color.WHITE)
        column.addView(tabLayout, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(navigationHeight)))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        for (position in 0 until slotCount) {
            if (hasCenter && position == centerPosition) {
                // The centre slot keeps an empty view with equal weight, so the tabs around it
                // stay evenly spaced. A tap on that view counts as a tap on the centre button.
                tabLayout.addView(View(context).apply { setOnClickListener { onCenterClick() } },
                    LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                tabViews.add(null)
                continue
            }
            val tab = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setOnClickListener { selectTab(position) }
            }
            // Child 0 is the icon and child 1 is the title; refreshTabs relies on this order.
            tab.addView(ImageView(context), LinearLayout.LayoutParams(dp(tabIconSize), dp(tabIconSize)))
            tab.addView(TextView(context).apply {
                text = titles[tabIndex(position)]
                gravity = Gravity.CENTER
                setTextSize(textSizeType, tabTextSize.toFloat())
            }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(2) })
            tabLayout.addView(tab, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            tabViews.add(tab)
        }

        (centerImage.parent as? ViewGroup)?.removeView(centerImage)
        // centerLayout is added to this FrameLayout after the column, so it draws above the tab
        // row. It reaches up into the page area when centerLayoutHeight is larger than
        // navigationHeight.
        if (hasCenter) {
            centerImage.scaleType = ImageView.ScaleType.FIT_CENTER
            // Any click listener set on centerImage before build is replaced here.
            centerImage.setOnClickListener { onCenterClick() }
            val centerLayout = FrameLayout(context)
            val rule = if (centerLayoutRule == RULE_CENTER) Gravity.CENTER else Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            centerLayout.addView(centerImage, LayoutParams(dp(centerIconSize), dp(centerIconSize), rule).apply {
                // The bottom margin applies only under RULE_BOTTOM. With the defaults, a 36dp icon
                // sits 10dp above the bottom, so its top is at 46dp of the 60dp-high layout.
                if (centerLayoutRule != RULE_CENTER) bottomMargin = dp(centerLayoutBottomMargin)
            })
            addView(centerLayout, LayoutParams(LayoutParams.WRAP_CONTENT, dp(centerLayoutHeight),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }

        // Pages the fragment manager restored (after a recreation) take the place of new ones.
        manager?.let { fm ->
            for (i in fragments.indices) fm.findFragmentByTag(tagOf(i))?.let { fragments[i] = it }
        }
        // A rebuild keeps the position shown before, if it is still in range; otherwise it falls
        // back to 0. Resetting currentPosition to -1 makes selectTab treat the position as new, so
        // the page and the tabs are redone. Because of this, build also calls the select listener
        // once.
        val start = if (currentPosition in 0 until slotCount) currentPosition else 0
        currentPosition = -1
        selectTab(start)
        return this
    }

    private fun onCenterClick() {
        // Without centerAsFragment the centre button selects nothing.
        if (centerAsFragment) selectTab(centerPosition)
    }

    /** Shows the page at [position] and marks its tab; [notify] calls the select listener. */
    fun selectTab(position: Int, notify: Boolean = true) {
        // Out-of-range positions and the centre slot, when it is not a page, return without
        // calling the listener.
        if (position !in 0 until slotCount) return
        if (hasCenter && !centerAsFragment && position == centerPosition) return
        // Selecting the current position again skips the page and tab work but still calls the
        // listener, so a repeated tap can be handled.
        if (position != currentPosition) {
            showPage(position)
            currentPosition = position
            refreshTabs()
        }
        if (notify) listener?.invoke(position)
    }

    private fun showPage(position: Int) {
        // If there is no manager, or no fragment at the mapped index, only the tab highlight
        // changes.
        val fm = manager ?: return
        val index = fragmentIndex(position)
        val target = fragments.getOrNull(index) ?: return
        val transaction = fm.beginTransaction()
        // Other added pages are hidden, not removed, so each page is created once and keeps its
        // state.
        fragments.forEach { if (it !== target && it.isAdded) transaction.hide(it) }
        if (target.isAdded) transaction.show(target) else transaction.add(contentLayout.id, target, tagOf(index))
        // The commit runs synchronously, so isAdded is already up to date at the next selection.
        // It also does not throw when called after the state has been saved.
        transaction.commitNowAllowingStateLoss()
    }

    private fun refreshTabs() {
        tabViews.forEachIndexed { position, tab ->
            if (tab == null) return@forEachIndexed
            val selected = position == currentPosition
            val icons = if (selected) selectIcons else normalIcons
            // A missing icon entry or an id of 0 leaves the previous image in place.
            icons.getOrNull(tabIndex(position))?.takeIf { it != 0 }?.let { (tab.getChildAt(0) as ImageView).setImageResource(it) }
            (tab.getChildAt(1) as TextView).setTextColor(if (selected) selectTextColor else normalTextColor)
        }
        if (hasCenter) {
            // The centre's selected image can only appear with centerAsFragment, because selectTab
            // otherwise never lets currentPosition become centerPosition.
            val res = if (currentPosition == centerPosition) centerSelectImageRes else centerNormalImageRes
            if (res != 0) centerImage.setImageResource(res)
        }
    }

    companion object {
        const val MODE_NORMAL = 0
        const val MODE_CENTER = 1
        const val RULE_BOTTOM = 0
        const val RULE_CENTER = 1
    }
}
