/*
 * Binds a list row with one fixed-size cover image plus title, date, like count and comment count.
 * The adapter routes items by itemViewType and inflates layoutId. onClick greys the title, saves
 * newsId and opens NewsDetailActivity.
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

/**
 * 一张图 占一行
 * */
class InformationTemplate04Provider : BaseItemProvider<InformationModel>() {
    override fun convert(helper: BaseViewHolder, item: InformationModel) {
        val sdv = helper.getView<SimpleDraweeView>(R.id.information_sdv)
        sdv.layoutParams.width = ScreenUtils.dpToPx(context, 115f)
        // Multiplying before dividing keeps integer precision. If dpToPx(115f) gives 345, the
        // height is 345 * 2 / 3 = 230, a 3:2 image.
        sdv.layoutParams.height = ScreenUtils.dpToPx(context, 115f) * 2 / 3
        // get(0) throws on an empty cover list, and the catch keeps the text binding below
        // running.
        try {
            Phoenix.with(sdv).load(item.newsCovers?.get(0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        helper.setText(R.id.information_title, item.newsTitle)
                .setText(R.id.information_date, item.updateTime)
                .setText(R.id.information_zan_count, item.newsZanCount + "赞")
                .setText(R.id.information_look_count, item.commentCount + "评")
        // The colour call is keyed by the same newsId that onClick passes to
        // saveInformationStatus.
        UiUtils.setStatusTextColor(helper.getView<TextView>(R.id.information_title), item.newsId)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: InformationModel, position: Int) {
        helper.setTextColor(R.id.information_title, Color.parseColor("#999999"))
        UiUtils.saveInformationStatus(data.newsId)
        NewsDetailActivity.launch(context, data.newsId, data.newsTitle, data.newsDetailUrl)
    }

    override val itemViewType: Int
        get() = InformationModel.SHOW_TYPE_04
    override val layoutId: Int
        get() = R.layout.layout_information_template04
}
