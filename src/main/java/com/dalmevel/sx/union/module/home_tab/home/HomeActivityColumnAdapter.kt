/*
 * Binds column entries to image cells whose size comes from a quarter of the screen width after a
 * 30-density-unit allowance. Each logo loads through Phoenix, and cells are spaced with a right
 * margin and, past the first two items, a top margin.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.custom.baselib.codec.ScreenUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.getDensityInt
import com.dalmevel.sx.union.model.HomeModel

class HomeActivityColumnAdapter (dataList: MutableList<HomeModel.HomeColumn>) :
    BaseQuickAdapter<HomeModel.HomeColumn, BaseViewHolder>(
        R.layout.layout_home_activity_column_item, dataList
    ) {
    override fun convert(holder: BaseViewHolder, item: HomeModel.HomeColumn) {
        val imageView = holder.getView<SimpleDraweeView>(R.id.column_img)
        Phoenix.with(imageView).load(item.logo)
        val layoutParams = imageView.layoutParams as ViewGroup.MarginLayoutParams
        // For a 1080px screen at density 3, the quarter is 990/4 = 247 in integer math, so the
        // width is 247-30 = 217px.
        layoutParams.width = (ScreenUtils.getScreenWidth(context) - 30 * getDensityInt()) / 4 -10*  getDensityInt()
        // Same quarter as the width, scaled by the ratio: 247*0.9497 gives 234px after truncation.
        layoutParams.height = ((ScreenUtils.getScreenWidth(context) - 30 * getDensityInt()) / 4 *0.949685534591195).toInt()
        layoutParams.rightMargin= getDensityInt() * 10
        // Positions 0 and 1 get no top gap. The else branch resets the margin because recycled
        // views keep the old value.
        if (getItemPosition(item)>1){
            (layoutParams).topMargin= getDensityInt() * 10
        }else{
            (layoutParams).topMargin= 0
        }
    }

}
