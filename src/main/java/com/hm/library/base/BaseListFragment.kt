/*
 * A base fragment that shows a RecyclerView list with optional pull-to-refresh through
 * EasyRefreshLayout and page-by-page load-more through the adapter's load-more module, forwarding
 * its list hooks to a BaseListActivity when list_activity is set. onCreateView builds or inflates
 * the root view once and keeps it, onViewCreated runs checkParams and then initUI, and initUI
 * installs the layout manager, adapter, header and footer. Refresh and load-more each set action
 * and call loadData; the page result is later passed to loadCompleted, which reads the same action
 * to replace or append to dataList and to advance current_page. createListParams also reads action
 * and current_page, so request parameters match the page that loadCompleted will later count.
 */
package com.hm.library.base

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.IRefreshHeader
import com.ajguan.library.LoadModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnItemLongClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hm.library.R
import com.hm.library.expansion.then
import com.hm.library.ui.resource.recyclerView.HMGridLayoutManager
import com.hm.library.ui.resource.recyclerView.HMLinearLayoutManager
import java.util.HashMap

/**
 * T is the item type kept in dataList and shown by the adapter; the fragment registers itself as
 * the adapter's click, long-click and child-click listener in initAdapter.
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseListFragment<T> : BaseFragment(),
    OnItemClickListener,
    OnItemLongClickListener,
    OnItemChildClickListener {

    /**
     * 布局文件的id
     */
    override var layoutResID: Int = -1
    /**
     *  是否自动加载数据 ,默认true
     */
    override var autoLoad: Boolean = true

    /**
     * item布局Id（必填）
     */
    open var itemResID = -1
    /**
     * 数据源
     */
    var dataList: ArrayList<T> = ArrayList()
    /**
     * 列
     */
    var column: Int = 1
    /**
     * RecyclerView
     */
    var recyclerView: RecyclerView? = null
    /**
     * easyRefreshLayout
     */
    var refreshView: EasyRefreshLayout? = null
    /**
     * 是否已经成功加载过一次了
     */
    var hasLoadedOnce = false
    /**
     * 操作类型
     */
    var action = LoadAction.LoadNew
    /**
     * request page params value
     */
    var current_page = 1
    /**
     * 默认页码
     */
    open var default_pageIndex = 1
    /**
     * 默认页容量
     */
    open var default_pageSize = 10
    /**
     * 分页页码的参数名
     */
    open var default_params_page = "page"
    /**
     * 分页页容量的参数名
     */
    open var default_params_pageSize = "pageSize"

    /**
     * 是否开启下拉刷新
     */
    open var canRefesh = true
    /**
     * 是否开启上拉加载
     */
    open var canLoadmore = true
    /**
     * 是否当滚动加载的时候自动加载，默认true
     */
    open var isAutoLoadMore = true
    /**
     * 预加载列数，默认距底部1个item
     */
    open var preLoadNumber = 1
    /**
     * 是否自动全页加载默认false
     */
    open var isAutoLoadMoreIfNotFullPage = false
    /**
     * 加载完毕后是否隐藏loadmoremodel默认false
     */
    open var loadMoreEndGone = false
    /**
     * 空数据的布局
     */
    open var list_emptyViewResId = -1
    /**
     * A ready-made empty view; initAdapter applies it first and then list_emptyViewResId, so when
     * both are set the resource layout is applied last.
     */
    open var list_emptyView: View? = null

    /**
     * 列表布局管理者
     */
    var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * 列表背景颜色（默认白色）
     */
    open var list_backgroundColor = Color.WHITE

    /**
     * Created in initAdapter over dataList, so it stays null until initUI runs and every adapter
     * call made before then is skipped.
     */
    var adapter: HMAdapter<T>? = null

    /**
     * 自定义刷新头部
     */
    open var refreshHeaderView: IRefreshHeader? = null

    /**
     * 扩展回调给activity,方便在Activity中处理UI（只在Fragment脱离Activity之后使用）
     */
    var list_activity: BaseListActivity<T>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Built on the activity's main looper, or null when the fragment has no activity yet.
        uiHandler = activity?.mainLooper?.let { Handler(it) }
        // set ui params
        setUIParams()
        // 先加载布局文件，再添加RecyclerView到布局上,因为需要设置下拉刷新
        if (rootView == null) {
            // A new view starts paging from default_pageIndex; a reused one keeps its items and page.
            current_page = default_pageIndex
            // With layoutResID left at -1 the list is built in code: the RecyclerView is wrapped
            // in an EasyRefreshLayout when canRefesh is true, otherwise the RecyclerView itself is
            // the root.
            if (layoutResID == -1) {
                recyclerView = RecyclerView(requireContext())
                rootView = if (canRefesh) {
                    refreshView = EasyRefreshLayout(requireContext())
                    refreshView!!.addView(recyclerView)
                    refreshView
                } else {
                    recyclerView
                }
                rootView!!.setBackgroundColor(list_backgroundColor)
            } else {
                rootView = inflater.inflate(layoutResID, container, false)
                // A custom layout must hold a RecyclerView with id android.R.id.list; when
                // canRefesh is true that view's direct parent is cast to EasyRefreshLayout, so it
                // must be one.
                recyclerView = rootView!!.findViewById(android.R.id.list)
                if (canRefesh) {
                    refreshView = recyclerView?.parent as EasyRefreshLayout?
                }
            }
        }
        // A kept rootView may still be attached to the previous container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        if (rootView!!.parent != null) {
            (rootView!!.parent as ViewGroup).removeView(rootView)
        }
        rootView!!.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The isInit flag limits setup to runs where it is still true, and a false checkParams
        // result skips initUI entirely.
        if (isInit) {
            isInit = false
            // load params
            if (checkParams()) {
                initUI()
            }
        }
    }

    override fun initUI() {
        // A column count above 1 gives a grid with that many spans; 1 or less gives a plain linear
        // list.
        layoutManager = if (column > 1) HMGridLayoutManager(context, column) else HMLinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        // inflate view
        initAdapter()
        initHeaderView()
        initFooterView()
        // Called after the adapter and its header and footer are in place, so the base class setup
        // works on a complete list.
        super.initUI()
    }

    override fun loadData() {
        // When an activity is attached it does the loading instead of the base class.
        if (list_activity != null) {
            list_activity?.loadData()
        } else super.loadData()
    }
    /**
     * 加载数据
     */
    open fun loadRefresh(showAnim: Boolean = false, duration: Long = 500) {
        if (showAnim) {
            // Passes 0 once any load has completed, otherwise duration (500 by default); the
            // refresh layout then fires onRefreshing, which calls loadRefresh without animation
            // and so takes the branch below.
            refreshView?.autoRefresh(hasLoadedOnce.then(0L) ?: duration) // 展示动画，否则不展示动画，注意这两者之间的区别
        } else {
            // A refresh always restarts paging from the first page.
            current_page = default_pageIndex
            action = LoadAction.LoadNew
            loadData()
        }
    }

    /**
     * 加载更多数据
     */
    open fun loadMore() {
        // With nothing loaded yet, a load-more turns into a full refresh from default_pageIndex.
        if (dataList.isEmpty()) {
            loadRefresh()
            return
        }
        // current_page is not advanced here; createListParams asks for current_page + 1 and
        // loadCompleted advances it only when that page brings items.
        action = LoadAction.LoadMore
        loadData()
    }

    /**
     * 加载完成
     * @param list 最新的列表
     */
    open fun loadCompleted(list: List<T>?) {
        // Set even when list is null, so after a failed first load the next animated refresh also
        // passes 0.
        hasLoadedOnce = true
        try {
            // On LoadNew the old items are cleared, and the adapter told, before the result is
            // checked, so a null or empty refresh result leaves the list empty.
            if (action == LoadAction.LoadNew) {
                dataList.clear()
                adapter?.notifyDataSetChanged()
                current_page = default_pageIndex
                // The pull-down header stays visible until refreshComplete is called.
                refreshView?.refreshComplete()// 下拉点会一直存在，需要自己执行refushcompleted
                recyclerView?.scrollToPosition(0)
            }
            // 如果有问题，直接执行return
            if (list == null) {
                // A null list marks a failed request; load-more shows its fail state, while a
                // failed refresh just leaves the cleared list.
                if (action == LoadAction.LoadMore) {
                    adapter?.loadMoreModule?.loadMoreFail()
                }
                return
            }
            // 如果传回来的page没有任何数据
            if (list.isEmpty()) {
                if (action == LoadAction.LoadMore) {
                    // An empty page means no more data; loadMoreEndGone decides whether the end
                    // footer is hidden.
                    adapter?.loadMoreModule?.loadMoreEnd(loadMoreEndGone)
                }
                return
            }
            for (t in list) dataList.add(t)
            // 如果走的是加载更多的操作，那么当前页码增加
            if (action == LoadAction.LoadMore) {
                // With default_pageIndex 1, a refresh leaves current_page at 1, the next load-more
                // requests page 2 and success moves current_page to 2, so the one after that
                // requests 3.
                current_page++
                // load more complete
                adapter?.loadMoreModule?.loadMoreComplete()
            }
            // The whole accumulated list is handed to the adapter after each page that brought
            // items.
            adapter?.setList(dataList)
        } catch (e: Exception) {
            // Exceptions are printed and not rethrown, so callers of loadCompleted never see them.
            e.printStackTrace()
        }
    }

    /**
     * 创建通用的列表分页加载请求参数
     */
    open fun createListParams(): HashMap<String, Any?> {
        return HashMap<String, Any?>().apply {
            // LoadMore sends the next page number, any other action sends current_page; for
            // example page 1 becomes 2 on load-more.
            put(default_params_page, (action == LoadAction.LoadMore).then(current_page + 1) ?: current_page)
            put(default_params_pageSize, default_pageSize)
        }
    }

    /**
     * 初始化RecyclerView并绑定Adapter
     */
    open fun initAdapter() {
        // The adapter gets this fragment, and dataList is its data source, so loadCompleted
        // changes dataList directly.
        adapter = HMAdapter<T>(itemResID, dataList).also { it.setFragment(this) }
        adapter?.setOnItemClickListener(this)
        adapter?.setOnItemChildClickListener(this)
        adapter?.setOnItemLongClickListener(this)
        if (canRefesh) {
            // 有下拉刷新功能，就一定要初始化
            initRefreshLayout()
        }
        if (canLoadmore) {
            // 开启Adapter的加载更多功能
            adapter?.loadMoreModule?.isEnableLoadMore = true
            // preLoadNumber is how many items before the end the load-more callback is triggered.
            adapter?.loadMoreModule?.preLoadNumber = preLoadNumber
            adapter?.loadMoreModule?.isAutoLoadMore = isAutoLoadMore
            adapter?.loadMoreModule?.isEnableLoadMoreIfNotFullPage = isAutoLoadMoreIfNotFullPage
            adapter?.loadMoreModule?.setOnLoadMoreListener(object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // Load-more comes only from the adapter; the refresh layout's own load-more is
                    // disabled in initRefreshLayout.
                    loadMore()
                }
            })
        }
        recyclerView?.adapter = adapter
        // Both empty-view forms are tried; each returns early when it is unset.
        setEmptyView(list_emptyView)
        setEmptyView(list_emptyViewResId)

        // add ActivityCallback
        list_activity?.initAdapter()
    }

    /**
     * 在RecyclerView中添加头布局
     */
    open fun initHeaderView() {
        list_activity?.initHeaderView()
    }

    /**
     * 在RecyclerView中添加尾布局
     */
    open fun initFooterView() {
        list_activity?.initFooterView()
    }

    /**
     * 初始化下拉刷新、上拉加载
     */
    open fun initRefreshLayout() {
        refreshView?.let {
            // NONE switches off the refresh layout's own load-more, leaving only pull-down refresh
            // to it.
            it.setLoadMoreModel(LoadModel.NONE)
            it.addEasyEvent(object : EasyRefreshLayout.EasyEvent {
                override fun onLoadMore() {}

                override fun onRefreshing() {
                    loadRefresh()
                }
            })
        } ?: run {
            // Reached when canRefesh is true but no EasyRefreshLayout was found or created.
            throw Exception("refreshView can not be null")
        }

        // add ActivityCallback
        list_activity?.initRefreshLayout()
        // Done last so a custom header replaces the one the layout starts with.
        setRefreshHeadView(refreshHeaderView)
    }

    /**
     * 设置自定义刷新头部
     */
    open fun setRefreshHeadView(view: IRefreshHeader?) {
        if (view == null) return
        // Skips the activity callback too when there is no refresh layout.
        refreshView?.setRefreshHeadView(view as View) ?: return

        // add ActivityCallback
        list_activity?.setRefreshHeadView(view)
    }

    /**
     * 设置自定义加载模块
     */
    open fun setLoadMoreView(view: BaseLoadMoreView) {
        // With load-more off no load-more module is set up, so a custom view is ignored.
        if (!canLoadmore) return
        adapter?.loadMoreModule?.loadMoreView = view
        // add ActivityCallback
        list_activity?.setLoadMoreView(view)
    }

    /**
     * 设置空布局,只能setOne
     */
    open fun setEmptyView(emptyView: View?) {
        if (emptyView == null) return
        adapter?.setEmptyView(emptyView)
        // add ActivityCallback
        list_activity?.setEmptyView(emptyView)
    }

    open fun setEmptyView(layoutResId: Int) {
        // -1 is the unset value used by list_emptyViewResId.
        if (layoutResId == -1) return
        adapter?.setEmptyView(layoutResId)
        // add ActivityCallback
        list_activity?.setEmptyView(layoutResId)
    }

    /**
     * 设置空数据的文字提示
     */
    open fun setEmptyTextTips(text: String?, viewId: Int = -1) {
        // -1 selects the library's default tips_msg view; this only works once an empty layout is
        // set on the adapter.
        val _viewId = if (viewId == -1) R.id.tips_msg else viewId
        adapter?.emptyLayout?.findViewById<TextView>(_viewId)?.text = text
    }

    /**
     * 设置空数据的图标提示
     */
    open fun setEmptyIconTips(resId: Int, viewId: Int = -1) {
        // -1 selects the default tips_icon view inside the empty layout.
        val _viewId = if (viewId == -1) R.id.tips_icon else viewId
        adapter?.emptyLayout?.findViewById<ImageView>(_viewId)?.setImageResource(resId)
    }

    /**
     * 添加头布局
     * @param position 添加到第几位的位置，默认-1插到最后位置
     */
    open fun addHeaderView(view: View, position: Int = -1) {
        // -1 appends after existing headers.
        adapter?.addHeaderView(view, position)
    }

    /**
     * 替换头布局，找不到在插入
     * @param position 替换第几位的头布局，默认0
     */
    open fun setHeaderView(view: View, position: Int = 0) {
        // Replaces the header at position, or inserts it when none is there.
        adapter?.setHeaderView(view, position)
    }

    /**
     * 移除头布局
     */
    open fun removeHeaderView(view: View? = null) {
        // A null view removes every header rather than one.
        view?.let {
            adapter?.removeHeaderView(view)
        } ?: run {
            adapter?.removeAllHeaderView()
        }
    }

    /**
     * 添加尾布局
     * @param position 添加到第几位的位置，默认-1插到最后位置
     */
    open fun addFooterView(view: View, position: Int = -1) {
        adapter?.addFooterView(view, position)
    }

    /**
     * 替换尾布局，找不到在插入
     * @param position 替换第几位的尾布局，默认0
     */
    open fun setFooterView(view: View, position: Int = 0) {
        adapter?.setFooterView(view, position)
    }

    /**
     * 移除尾布局
     */
    open fun removeFooterView(view: View? = null) {
        // A null view removes every footer rather than one.
        view?.let {
            adapter?.removeFooterView(view)
        } ?: run {
            adapter?.removeAllFooterView()
        }
    }

    /**
     * 设置itemView
     * @param holder    BaseViewHolder
     * @param position  位置
     * @param item 当前这一项
     */
    open fun getItemView(holder: BaseViewHolder, position: Int, item: T) {
        // Item binding is forwarded to the activity; subclasses without one override this to fill
        // holder from item.
        list_activity?.getItemView(holder, position, item)
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list_activity?.onItemClick(adapter, view, position)
    }

    override fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        // Without an activity the long click counts as handled, returning true.
        return list_activity?.onItemLongClick(adapter, view, position) ?: true
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list_activity?.onItemChildClick(adapter, view, position)
    }

    /**
     * adapter notify
     */
    open fun notifyDataSetChanged() {
        // Use after changing dataList outside loadCompleted so the adapter redraws.
        adapter?.notifyDataSetChanged()
    }

    /**
     * adapter notify position item
     */
    open fun notifyItemChanged(position: Int) {
        // position counts in adapter positions, which include any header views.
        adapter?.notifyItemChanged(position)
    }
}
