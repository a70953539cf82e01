/*
 * Base for list screens. It uses layout_base_list, wires its SmartRefreshLayout to refreshData and
 * loadMore, gives the RecyclerView a vertical LinearLayoutManager, then calls loadData.
 */
package com.dalmevel.sx.union.base

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 列表页面Activity的基类
 */
abstract class BaseListActivity:BaseActivityImpl (){






    open fun getViewById(id: Int): View? {
        // A missing view makes the lambda return null from getViewById itself, so nothing is
        // stored and the next call looks again.
        return viewCache.getOrPut(id) {
            findViewById<View>(id) ?: return null
        }
    }
    override fun init() {
        // The layout must contain base_refresh_layout and base_rv, because a null lookup fails the
        // cast.
        UiUtils.setupRefreshLayout(mContext,getViewById(R.id.base_refresh_layout) as SmartRefreshLayout)
        (getViewById(R.id.base_refresh_layout) as SmartRefreshLayout)?.setOnLoadMoreListener{loadMore()}
        (getViewById(R.id.base_refresh_layout)as SmartRefreshLayout)?.setOnRefreshListener{refreshData()}
        (getViewById(R.id.base_rv) as RecyclerView).layoutManager=LinearLayoutManager(this)
        loadData()
    }
    abstract fun refreshData()
    abstract fun loadMore()
    abstract override fun loadData()
    override fun getContentLayoutId(): Int=R.layout.layout_base_list

    open fun isRefreshEnabled(): Boolean = true








    /**
 * 内部视图缓存
 */
private val viewCache = mutableMapOf<Int, View>()

}
