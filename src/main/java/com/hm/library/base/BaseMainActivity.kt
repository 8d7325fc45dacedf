package com.hm.library.base

import androidx.fragment.app.Fragment
import com.hm.library.R
import com.hm.library.ui.resource.easynavigation.view.EasyNavigationBar

/**
 * Main screen with a bottom tab bar: set [tabTexts], [normalIcons], [selectIcons] and [fragments]
 * in setUIParams, call [initTabs] in initUI, style the bar it returns and build() it.
 */
abstract class BaseMainActivity : BaseActivity() {

    override var layoutResID = R.layout.hm_activity_base_main

    var tabTexts: Array<String?>? = null
    var normalIcons: IntArray? = null
    var selectIcons: IntArray? = null
    val fragments = ArrayList<Fragment>()

    var navigationBar: EasyNavigationBar? = null
        private set

    /**
     * Hands titles, icons, pages and the fragment manager to the bar; tab taps call [onTabChanged].
     * Pages never swipe, so [smoothScroll] only decides whether the bar may scroll (false here).
     * Returns null when there are no tab titles.
     */
    fun initTabs(smoothScroll: Boolean): EasyNavigationBar? {
        val titles = tabTexts ?: return null
        val bar = findViewById<EasyNavigationBar>(R.id.hm_navigation_bar) ?: return null
        bar.titleItems(titles)
            .normalIconItems(normalIcons ?: IntArray(0))
            .selectIconItems(selectIcons ?: normalIcons ?: IntArray(0))
            .fragmentList(fragments)
            .fragmentManager(supportFragmentManager)
            .canScroll(smoothScroll)
            .onTabSelectListener { onTabChanged(it) }
        navigationBar = bar
        return bar
    }

    /** Shows the page at [index] and calls [onTabChanged]. */
    fun setCurrent(index: Int) {
        navigationBar?.selectTab(index, false)
        onTabChanged(index)
    }

    open fun onTabChanged(position: Int) {}
}
