/*
 * Binds each MyColumnModel in the list to a layout_my_item row, setting the name text and loading
 * an image into the drawee view through Phoenix.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.MyColumnModel

class MyListAdapter(dataList: MutableList<MyColumnModel>) : BaseQuickAdapter<MyColumnModel, BaseViewHolder>(R.layout.layout_my_item, dataList) {
    override fun convert(holder: BaseViewHolder, item: MyColumnModel) {
        val tv = holder.getView<TextView>(R.id.tv_name)
        val img = holder.getView<SimpleDraweeView>(R.id.item_sdv)
        // An empty logo falls back to logoRes, while any non-empty logo is loaded instead and
        // logoRes is then ignored.
        if (item.logo.isEmpty()) {
            Phoenix.with(img).load(item.logoRes)
        } else {
            Phoenix.with(img).load(item.logo)
        }
        tv.text = item.name
    }
}
