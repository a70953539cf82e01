/*
 * Binds one list row with a single full-width cover image, title, date, like count and comment
 * count. The adapter routes items whose type equals itemViewType to this provider and inflates
 * layoutId. convert fills the row, and onClick greys the title, records newsId through UiUtils and
 * opens NewsDetailActivity.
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
 * 一张大图 占一行
 * */
class InformationTemplate03Provider : BaseItemProvider<InformationModel>() {
    override fun convert(helper: BaseViewHolder, item: InformationModel) {
        val sdv = helper.getView<SimpleDraweeView>(R.id.information_sdv)
        // Height follows the screen width minus 30dp at a 2.35 ratio. For example, with a screen
        // width of 1080 and dpToPx(30f) giving 90, the height is (1080 - 90) / 2.35 = 421.27,
        // truncated to 421.
        sdv.layoutParams.height =
                ((ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 30f)) / 2.35).toInt()
        // An empty cover list makes get(0) throw, and catching it lets the text fields below still
        // bind.
        try {
            Phoenix.with(sdv).load(item.newsCovers?.get(0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        helper.setText(R.id.information_title, item.newsTitle)
                .setText(R.id.information_date, item.updateTime)
                .setText(R.id.information_zan_count, item.newsZanCount + "赞")
                .setText(R.id.information_look_count, item.commentCount + "评")
        // Both branches set visibility, so a recycled row does not keep the previous item's icon;
        // only infoType 1 or 2 shows it.
        if (item.infoType == 1 || item.infoType == 2) {
            helper.setGone(R.id.item_play_iv, false)
        } else {
            helper.setGone(R.id.item_play_iv, true)
        }
        UiUtils.setStatusTextColor(helper.getView<TextView>(R.id.information_title), item.newsId)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: InformationModel, position: Int) {
        helper.setTextColor(R.id.information_title, Color.parseColor("#999999"))
        UiUtils.saveInformationStatus(data.newsId)
        NewsDetailActivity.launch(context, data.newsId, data.newsTitle, data.newsDetailUrl)
    }

    override val itemViewType: Int
        get() = InformationModel.SHOW_TYPE_03
    override val layoutId: Int
        get() = R.layout.layout_information_template03
}
