package com.hm.library.base

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 列表的 adapter，每一项交给 fragment.getItemView 绑定
 */
class HMAdapter<T>(layoutResId: Int, data: MutableList<T>?) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId, data), LoadMoreModule {

    init { headerWithEmptyEnable = true }

    private var fragment: BaseListFragment<T>? = null

    fun setFragment(fragment: BaseListFragment<T>) {
        this.fragment = fragment
    }

    override fun convert(holder: BaseViewHolder, item: T) {
        fragment?.getItemView(holder, holder.layoutPosition - headerLayoutCount, item)
    }
}
