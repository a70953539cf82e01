/*
 * Binds each column entry to a cell one fifth of the screen wide, showing its logo via Phoenix and
 * its name as the title. HomeColumnAdapterParent places these cells in a five-span grid.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.custom.baselib.codec.ScreenUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.HomeModel

class HomeColumnAdapter(list: MutableList<HomeModel.HomeColumn>) :
    BaseQuickAdapter<HomeModel.HomeColumn, BaseViewHolder>(R.layout.layout_home_column_item, list) {


    override fun convert(holder: BaseViewHolder, item: HomeModel.HomeColumn) {
        holder.itemView.layoutParams.apply {
            // Uses integer division, so a 1080px screen gives 216px per cell.
            width = ScreenUtils.getScreenWidth(context)/5
        }
        Phoenix.with(holder.getView<SimpleDraweeView>(R.id.item_sdv)).load(item.logo)
        holder.setText(R.id.item_title,item.name)
    }
}
