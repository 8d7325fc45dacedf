/*
 * Hosts a paged, refreshable list screen by putting a BaseListFragment into R.id.layout_content
 * and forwarding list work to it. The open fields are settings that initUI copies into a new
 * SimpleListFragment when no fragment has been assigned. The read-only properties and the load,
 * header, footer, empty-view and notify methods all go through that fragment, so they only take
 * effect once it exists. Subclasses supply item binding through getItemView and receive item
 * click, long-click and child-click callbacks.
 */
package com.hm.library.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.IRefreshHeader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.R
import com.hm.library.expansion.then
import com.hm.library.util.FragmentUtil

/**
 * BaseListActivity
 * 1、刷新、加载、自动加载
 */
abstract class BaseListActivity<T> : BaseActivity(), OnItemClickListener, OnItemLongClickListener,
                                     OnItemChildClickListener {

    /**
     * The fragment that owns the RecyclerView, adapter and paging state. A subclass may assign its
     * own before initUI runs, and then none of the settings below are copied into it.
     */
    open var fragment: BaseListFragment<T>? = null

    open var isAutoLoadMoreIfNotFullPage = false //是否自动加载（加载完毕后，如果数据条数不满一屏幕，是否继续加载） .默认否
    open var loadMoreEndGone = false             //没有更多数据时，隐藏加载更多视图


    open var refreshHeaderView: IRefreshHeader? = null//替换默认的下拉刷新视图
    open var list_emptyView: View? = null                   //替换默认的EmptyView

    override var layoutResID: Int = R.layout.activity_base_frame
    /**
     * Passed to the fragment as its layoutResID, while this activity uses layoutResID for its own
     * frame layout.
     */
    open var framentLayoutResID: Int = -1
    open var itemResID: Int = -1                            //item的ResID


    /**
     * Unlike the neighbouring settings this is not open, but it is still copied into the fragment
     * by initUI.
     */
    var column: Int = 1                       //列数  默认1列
    open var default_pageIndex: Int = 1                //默认分页页码
    open var default_pageSize: Int = 10                //默认分页size
    open var default_params_page: String = "page"
    open var default_params_pageSize: String = "pageSize"

    open var canRefesh: Boolean = true                 //是否支持刷新
    open var canLoadmore: Boolean = true                 //是否支持加载
    open var isAutoLoadMore: Boolean = true             //是否自动加载
    open var preLoadNumber: Int = 1                    //预加载数
    open var list_emptyViewResId: Int = -1              //EmptyViewResID
    open var list_backgroundColor: Int = -1             //default white


    /**
     * This and the following state getters read from the fragment, so their values only follow the
     * list after a fragment has been assigned.
     */
    val current_page: Int
        get() = then(fragment == null, 0) ?: fragment!!.current_page


    //当前的加载状态
    val action: LoadAction?
        get() = then<LoadAction>(fragment == null, LoadAction.LoadNew) ?: fragment!!.action


    /**
     * The ArrayList<T>() argument is built on every read, even when the fragment's list is
     * returned.
     */
    val dataList: ArrayList<T>
        get() = then<ArrayList<T>>(fragment == null, ArrayList<T>()) ?: fragment!!.dataList

    //RecycleView adapter
    val adapter: HMAdapter<T>?
        get() = if (fragment != null) fragment!!.adapter else null

    //RecycleView
    val recyclerView: RecyclerView?
        get() = if (fragment != null) fragment!!.recyclerView else null

    /**
     * Like adapter and recyclerView, this is null while no fragment is set.
     */
    val layoutManager: RecyclerView.LayoutManager?
        get() = if (fragment != null) fragment!!.layoutManager else null


    //是否已经加载过一次
    val hasLoadedOnce: Boolean
        get() = then<Boolean>(fragment == null, false) ?: fragment!!.hasLoadedOnce


    /**
     * Empty hook with no default binding; a subclass binds one item's views here.
     */
    open fun getItemView(holder: BaseViewHolder, position: Int, item: T) {

    }


    protected override fun onResume() {
        super.onResume()
    }

    /**
     * The settings are copied only once, when this method creates the fragment, so changing them
     * afterwards does not update those copies.
     */
    override fun initUI() {

        if (fragment == null) {
            fragment = SimpleListFragment()
            fragment!!.layoutResID = framentLayoutResID
            fragment!!.itemResID = itemResID
            fragment!!.autoLoad = autoLoad
            fragment!!.canRefesh = canRefesh
            fragment!!.canLoadmore = canLoadmore
            fragment!!.preLoadNumber = preLoadNumber
            fragment!!.isAutoLoadMore = isAutoLoadMore
            fragment!!.isAutoLoadMoreIfNotFullPage = isAutoLoadMoreIfNotFullPage
            fragment!!.loadMoreEndGone = loadMoreEndGone

            fragment!!.refreshHeaderView = refreshHeaderView
            fragment!!.list_emptyView = list_emptyView
            fragment!!.list_emptyViewResId = list_emptyViewResId
            fragment!!.list_backgroundColor = list_backgroundColor

            fragment!!.default_pageIndex = default_pageIndex
            fragment!!.default_pageSize = default_pageSize
            fragment!!.default_params_page = default_params_page
            fragment!!.default_params_pageSize = default_params_pageSize

            // Gives the fragment a reference back to this activity.
            fragment!!.list_activity = this
            fragment!!.column = column
        }

        // Puts the fragment, whether created here or assigned earlier, into the frame's content
        // container; it throws if fragment is still null.
        FragmentUtil.replace(supportFragmentManager, R.id.layout_content, fragment!!, false, false)
        // Set only after the fragment has been placed.
        hasInited = true

    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

    }

    /**
     * Returning true reports the long click as handled.
     */
    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        return true
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {

    }


    open fun initRefreshLayout() {

    }


    /**
     * 初始化adapter
     */
    open fun initAdapter() {

    }

    /**
     * 初始化HeaderView
     */
    open fun initHeaderView() {

    }


    /**
     * 初始化footerView
     */
    open fun initFooterView() {

    }


    /**
     * This and the other forwarding methods use a safe call, so before a fragment exists they
     * silently do nothing.
     */
    open fun loadRefresh() {
        fragment?.loadRefresh()
    }

    open fun loadMore() {
        fragment?.loadMore()
    }

    fun loadCompleted(newDatas: List<T>?) {
        fragment?.loadCompleted(newDatas)
    }


    /**
     * Unlike the other forwarders this uses !!, so calling it before a fragment is assigned throws
     * a NullPointerException.
     */
    open fun createListParams(): HashMap<String, Any?> {
        return fragment!!.createListParams()
    }


    /*外部添加emptyTIps text提示*/
    open fun setEmptyTextTips(text: String?, viewId: Int = -1) {
        fragment?.setEmptyTextTips(text, viewId)
    }

    /*外部添加emptyTIps icon提示*/
    open fun setEmptyIconTips(resId: Int, viewId: Int = -1) {
        fragment?.setEmptyIconTips(resId, viewId)
    }

    /**
     * This and the next three setters are empty hooks; the update methods below are the ones that
     * reach the fragment.
     */
    open fun setRefreshHeadView(view: IRefreshHeader) {

    }

    open fun setLoadMoreView(view: BaseLoadMoreView) {

    }

    open fun setEmptyView(emptyView: View) {

    }

    open fun setEmptyView(layoutResId: Int) {

    }

    /*外部添加HeaderView*/
    open fun updateRefreshHeadView(view: IRefreshHeader) {
        // Forwards to the fragment's setRefreshHeadView, not to this activity's hook of the same
        // name.
        fragment?.setRefreshHeadView(view)
    }

    /*外部添加LoadMoreView*/
    open fun updateLoadMoreView(view: BaseLoadMoreView) {
        fragment?.setLoadMoreView(view)
    }

    /*外部添加EmptyView*/
    open fun updateEmptyView(emptyView: View) {
        fragment?.setEmptyView(emptyView)
    }

    /*外部添加EmptyView*/
    open fun updateEmptyView(layoutResId: Int) {
        fragment?.setEmptyView(layoutResId)
    }


    /**
     * The default positions here and in the footer methods are passed through unchanged; the
     * fragment decides what they mean.
     */
    open fun addHeaderView(view: View, position: Int = -1) {
        fragment?.addHeaderView(view, position)
    }

    open fun setHeaderView(view: View, position: Int = 0) {
        fragment?.setHeaderView(view, position)
    }

    /**
     * A null view is forwarded as it is.
     */
    open fun removeHeaderView(view: View? = null) {
        fragment?.removeHeaderView(view)
    }

    open fun addFooterView(view: View, position: Int = -1) {
        fragment?.addFooterView(view, position)
    }

    open fun setFooterView(view: View, position: Int = 0) {
        fragment?.setFooterView(view, position)
    }

    open fun removeFooterView(view: View? = null) {
        fragment?.removeFooterView(view)
    }


    /**
     * Forwards to the fragment, which owns the adapter, so the list is redrawn only after a
     * fragment exists.
     */
    open fun notifyDataSetChanged() {
        fragment?.notifyDataSetChanged()
    }

    open fun notifyItemChanged(position: Int) {
        fragment?.notifyItemChanged(position)
    }


}
