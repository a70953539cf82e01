/*
 * Binds each activity entry to one text label in a list row. The label's height uses the same
 * screen-width formula as the column image height in HomeActivityColumnAdapter. Status 1 adds a
 * leading hot icon and red text, and any other status clears both.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.custom.baselib.codec.ScreenUtils
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.getDensityInt
import com.dalmevel.sx.union.model.HomeModel

class ActivityListAdapter(dataList: MutableList<HomeModel.ActivityListItem>) :
    BaseQuickAdapter<HomeModel.ActivityListItem, BaseViewHolder>(
        R.layout.item_activity_list, dataList
    ) {
    override fun convert(holder: BaseViewHolder, item: HomeModel.ActivityListItem) {
        val textView = holder.getView<TextView>(R.id.show_activity_tv)
        val layoutParams = textView.layoutParams
        // Column image height (truncated to int) scaled down, minus spacing
        layoutParams.height = (((ScreenUtils.getScreenWidth(context) - 30 * getDensityInt()) / 4* 0.949685534591195).toInt()*0.4-6 * getDensityInt()).toInt()
        textView.text = item.activityName
        when (item.status) {
            1 -> {
                textView.setCompoundDrawables(UiUtils.getDrawableWithBounds(context, R.mipmap.home_hot_icon),null, null,null)
                textView.setTextColor(Color.parseColor("#FF4F44"))
            }
            else -> {
                // Rows are recycled, so both branches must set the drawable and color. Without
                // this reset, a reused label would keep the hot icon and red text.
                textView.setCompoundDrawables(null, null, null, null)
                textView.setTextColor(Color.parseColor("#383838"))
            }
        }

    }

}
