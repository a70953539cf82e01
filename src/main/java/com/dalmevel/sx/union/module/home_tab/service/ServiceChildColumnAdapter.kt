/*
 * Binds each MyColumnModel to a layout_service_child_item cell by setting its name text and
 * loading its logo through Phoenix.
 */
package com.dalmevel.sx.union.module.home_tab.service

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.MyColumnModel

class ServiceChildColumnAdapter(dataList: MutableList<MyColumnModel>): BaseQuickAdapter<MyColumnModel, BaseViewHolder>(R.layout.layout_service_child_item, dataList) {
    override fun convert(holder: BaseViewHolder, item: MyColumnModel) {
        holder.setText(R.id.column_name, item.name)
        val img = holder.getView<SimpleDraweeView>(R.id.item_sdv)
        // The logo is loaded as is, with no fallback to logoRes when it is empty.
        Phoenix.with(img).load(item.logo)
    }
}
