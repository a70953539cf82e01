/*
 * Binds a three-cover row for items whose showType is SHOW_TYPE_02. convert fills the title, date
 * and counts and colors the title through UiUtils by newsId. It then gives three image views the
 * same size and loads up to three covers into them. Tapping a row sets the title color directly,
 * saves the id through UiUtils and opens NewsDetailActivity with the item's id, title and detail
 * URL.
 */
package com.dalmevel.sx.union.module.information

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.custom.baselib.codec.ScreenUtils
import com.custom.baselib.codec.UiUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.InformationModel
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity

class InformationTemplate02Provider : BaseItemProvider<InformationModel>() {
    override fun convert(helper: BaseViewHolder, item: InformationModel) {
        helper.setText(R.id.information_title, item.newsTitle)
            .setText(R.id.information_date, item.updateTime)
            .setText(R.id.information_zan_count, item.newsZanCount + "赞")
            .setText(R.id.information_look_count, item.commentCount + "评")
        UiUtils.setStatusTextColor(helper.getView<TextView>(R.id.information_title), item.newsId)
        val sdv1 = helper.getView<SimpleDraweeView>(R.id.information_sdv1)
        sdv1.layoutParams.width = ScreenUtils.dpToPx(context, 115f)
        // As in the single-cover template, height is two thirds of the width in integer math, so a
        // 345 px width gives 230 px. All three views get this same size.
        sdv1.layoutParams.height = ScreenUtils.dpToPx(context, 115f) * 2 / 3
        val sdv2 = helper.getView<SimpleDraweeView>(R.id.information_sdv2)
        sdv2.layoutParams.width = ScreenUtils.dpToPx(context, 115f)
        sdv2.layoutParams.height = ScreenUtils.dpToPx(context, 115f) * 2 / 3
        val sdv3 = helper.getView<SimpleDraweeView>(R.id.information_sdv3)
        sdv3.layoutParams.width = ScreenUtils.dpToPx(context, 115f)
        sdv3.layoutParams.height = ScreenUtils.dpToPx(context, 115f) * 2 / 3
        // Covers load in order, and a missing one loads "", which clears that image. For
        // example, with two covers sdv1 and sdv2 load, and sdv3 is cleared. The text fields are
        // set before this block, so they are filled either way.
        try {
            Phoenix.with(sdv1).load(item.newsCovers?.getOrNull(0) ?: "")
            Phoenix.with(sdv2).load(item.newsCovers?.getOrNull(1) ?: "")
            Phoenix.with(sdv3).load(item.newsCovers?.getOrNull(2) ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: InformationModel, position: Int) {
        // The color is set on this row at once. saveInformationStatus stores the id, and convert
        // passes the same newsId to setStatusTextColor each time the row is bound.
        helper.setTextColor(R.id.information_title, Color.parseColor("#999999"))
        UiUtils.saveInformationStatus(data.newsId)
        NewsDetailActivity.launch(context, data.newsId, data.newsTitle, data.newsDetailUrl)
    }

    override val itemViewType: Int
        get() = InformationModel.SHOW_TYPE_02
    override val layoutId: Int
        get() = R.layout.layout_information_template02
}
