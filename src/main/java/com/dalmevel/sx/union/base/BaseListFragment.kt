/*
 * Fragment counterpart of BaseListActivity. initData sets up the same refresh layout and list,
 * then hands control to setupViews, while paging is left to loadMore and refreshData. Found views
 * are cached until the view is destroyed.
 */
package com.dalmevel.sx.union.base

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

abstract class BaseListFragment:BaseFragmentImpl(){
    abstract fun setupViews()
    abstract fun loadMore()
    abstract fun refreshData()
    fun setPage(page: Int) {

    }
    open fun getViewById(id: Int): View? {
        return viewCache.getOrPut(id) {
            // Looks in the fragment's current view. Before onCreateView or after destruction, view
            // is null, so null is returned and nothing is cached.
            view?.findViewById<View>(id) ?: return null
        }
    }
    override fun initData() {
        UiUtils.setupRefreshLayout(mContext,getViewById(R.id.base_refresh_layout) as SmartRefreshLayout)
        (getViewById(R.id.base_refresh_layout) as SmartRefreshLayout)?.setOnLoadMoreListener{loadMore()}
        (getViewById(R.id.base_refresh_layout)as SmartRefreshLayout)?.setOnRefreshListener{refreshData()}
        (getViewById(R.id.base_rv) as RecyclerView).layoutManager= LinearLayoutManager(context)
        setupViews()
    }
    override fun getLayoutId(): Int=R.layout.layout_base_list

    /**
     * 内部视图缓存
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * 清理缓存，防止内存泄漏
     */
    override fun onDestroyView() {

        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Clears this class's own map, which is separate from the base class's private cache. Being an
     * override, it is also reached from the base onDestroyView, and a second clear of an empty map
     * changes nothing.
     */
    override fun clearViewCache() {
        // 清理缓存，防止内存泄漏
        viewCache.clear()
    }


}
