/*
 * Renders each HomeColumnParent as its own row that is itself a RecyclerView, holding a
 * five-column grid of HomeColumnAdapter cells. Taps on any cell go to one shared listener with the
 * cell's index and entry. Rows whose dataList is null return before any grid is set up.
 */
package com.dalmevel.sx.union.module.home_tab.home

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.HomeColumnParent
import com.dalmevel.sx.union.model.HomeModel

class HomeColumnAdapterParent(dataList: MutableList<HomeColumnParent>) :
    BaseQuickAdapter<HomeColumnParent, BaseViewHolder>(R.layout.layout_column_parent, dataList) {

    override fun convert(holder: BaseViewHolder, item: HomeColumnParent) {
        val dataList = item.dataList ?: return
        // The row layout's root view must be a RecyclerView, or this cast throws.
        val recyclerView = holder.itemView as RecyclerView
        recyclerView.layoutManager = GridLayoutManager(context, 5)
        // Every bind creates a fresh layout manager and child adapter for this row's entries.
        val homeColumnAdapter = HomeColumnAdapter(dataList as MutableList<HomeModel.HomeColumn>)
        homeColumnAdapter.setOnItemClickListener { _, _, i ->
            listener?.invoke(i, dataList[i])
        }
        recyclerView.adapter = homeColumnAdapter

    }

    /**
     * Read when a cell is tapped, so setting it after binding still takes effect.
     */
    private var listener: ((Int, HomeModel.HomeColumn) -> Unit)? = null
    fun setListener(listener: (Int, HomeModel.HomeColumn) -> Unit) {
        this.listener = listener
    }
}
