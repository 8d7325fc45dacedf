/*
 * Sets up the app's main screen as a bottom tab bar with a raised centre button. setUIParams fills
 * in the tab labels, the two icon sets and the fragment list. initUI builds and styles the bar and
 * selects the starting tab. onTabChanged spins the centre icon and switches the status bar theme.
 * The fragment list holds five pages, because a placeholder is added for the centre button.
 */
package com.hm.cashbook.ui.activity

import android.graphics.Color
import android.util.TypedValue

import com.hm.cashbook.R
import com.hm.cashbook.ui.activity.mine.MineFragment
import com.hm.library.base.BaseMainActivity
import com.hm.library.ui.resource.easynavigation.view.EasyNavigationBar
import com.ralnevan.chujian.ui.activity.BlankFragment

class MainActivity : BaseMainActivity() {
    override fun setUIParams() {
        instance = this
        keepResident = true
        statusBarDarkTheme = true
        hideActionBar = true
        fitSystemWindows = false
        doubleClickToExit = true
        tabTexts = arrayOf("明细", "统计", "白噪音", "我的")
        normalIcons = intArrayOf(
            R.mipmap.icon_detailed_grey,
            R.mipmap.icon_statistics_grey,
            R.mipmap.icon_music_grey,
            R.mipmap.icon_mine_grey
        )

        selectIcons = intArrayOf(
            R.mipmap.icon_detailed_green,
            R.mipmap.icon_statistics_green,
            R.mipmap.icon_music_green,
            R.mipmap.icon_mine_green
        )

        // Of the four labels, only 我的 gets a MineFragment, and the others get a BlankFragment
        // named after the label. The placeholder is then inserted at index 2, so the list reads
        // blank, blank, placeholder, blank, MineFragment, and 我的 ends up at index 4.
        for (tabText in tabTexts!!) {
            when(tabText){
                "我的" -> {
                    fragments.add(MineFragment())
                }
                else -> {
                    fragments.add(BlankFragment.newInstance(tabText))
                }
            }
        }
        //中间按钮对应的占位页面
        fragments.add(2, BlankFragment.newInstance(""))

    }

    companion object {
        /**
         * Assigned in setUIParams, and null before that runs.
         */
        var instance: MainActivity? = null
    }

    override fun initUI() {
        bar = initTabs(false)
        // If initTabs gives no bar, styling and the initial tab selection are both skipped.
        if (bar==null)return
        bar!!
            .normalTextColor(Color.parseColor("#bfbfbf"))
            .selectTextColor(Color.parseColor("#56c395"))
            .canScroll(false)
            .mode(EasyNavigationBar.MODE_CENTER)
            .centerAsFragment(true)
            .centerNormalImageRes(R.mipmap.icon_log_grey)
            .centerSelectImageRes(R.mipmap.icon_log_green)
            .centerIconSize(60)
            .centerLayoutHeight(100)
            .navigationHeight(60)
            .centerLayoutRule(EasyNavigationBar.RULE_BOTTOM)
            .centerLayoutBottomMargin(30)
            .lineColor(Color.parseColor("#ffcccccc"))
            .lineHeight(1)
            .textSizeType(TypedValue.COMPLEX_UNIT_SP)
            .tabTextSize(12)
            .build()

        // Deferred with post so the selection runs after the build call has been handled. Index 4
        // is the MineFragment, so the screen opens on 我的.
        bar!!.post {
            setCurrent(4)
        }
    }

    var bar : EasyNavigationBar? = null

    override fun onTabChanged(position: Int) {
        // Index 2 is the centre placeholder, so selecting the centre button rotates its image.
        if (position==2 && bar!=null){
            bar!!.centerImage.animate().rotation(360f).setDuration(400)
        }
        // Passes false only for the last page, index 4 of five, so the MineFragment page gets the
        // other status bar theme.
        setStatusBarTheme(position != fragments.size -1 )
    }
}
