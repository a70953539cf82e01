/*
 * Renders service sections. Each ServiceModel row shows its title above a four-column grid of its
 * children, built by ServiceChildColumnAdapter. A tap on a child passes that MyColumnModel to the
 * invoke callback.
 */
package com.dalmevel.sx.union.module.home_tab.service

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.MyColumnModel
import com.dalmevel.sx.union.model.ServiceModel

class ServiceColumnAdapter(private val dataList: MutableList<ServiceModel>, private val invoke: (MyColumnModel?) -> Unit): BaseQuickAdapter<ServiceModel, BaseViewHolder>(R.layout.layout_service_item, dataList) {
    override fun convert(holder: BaseViewHolder, item: ServiceModel) {
        holder.setText(R.id.tv_title, item.name)
        val rv = holder.getView<RecyclerView>(R.id.rv)
        // A new layout manager and child adapter are created on every bind, so a recycled row
        // drops its previous grid.
        rv.layoutManager = GridLayoutManager(context, 4)
        // A null childList gives an empty grid, and the copy keeps the child adapter from mutating
        // item.childList.
        val adapter = ServiceChildColumnAdapter(item.childList?.toMutableList() ?: arrayListOf())
        // The position indexes item.childList directly, which lines up because the child adapter
        // holds a copy in the same order.
        adapter.setOnItemClickListener { _, _, position ->
            invoke(item.childList?.get(position))
        }
        rv.adapter = adapter
        // the last section fills the remaining height
        if (holder.adapterPosition == dataList.size - 1) {
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // This reset is needed because a recycled holder that last showed the final section
            // would otherwise keep MATCH_PARENT.
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

}
