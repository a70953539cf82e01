/*
 * Binds a single-cover row for items whose showType is SHOW_TYPE_01. It sizes the image view,
 * loads the first cover with Phoenix, fills the title, date and two counts, and colors the title
 * through UiUtils by newsId. Tapping the row recolors the title, saves the id and opens
 * NewsDetailActivity.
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

class InformationTemplate01Provider : BaseItemProvider<InformationModel>() {
    override fun convert(helper: BaseViewHolder, item: InformationModel) {
        val sdv = helper.getView<SimpleDraweeView>(R.id.information_sdv)
        sdv.layoutParams.width = ScreenUtils.dpToPx(context, 115f)
        // Height is two thirds of the width. Multiplying before dividing means the integer result
        // truncates only once: a 345 px width gives 230 px, and 346 px gives 692 / 3 = 230.
        sdv.layoutParams.height = ScreenUtils.dpToPx(context, 115f) * 2 / 3
        try {
            // An empty cover list makes get(0) throw. The catch lets convert go on, so the text
            // fields below are still set.
            Phoenix.with(sdv).load(item.newsCovers?.get(0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        helper.setText(R.id.information_title, item.newsTitle)
            .setText(R.id.information_date, item.updateTime)
            .setText(R.id.information_zan_count, item.newsZanCount + "赞")
            .setText(R.id.information_look_count, item.commentCount + "评")
        UiUtils.setStatusTextColor(helper.getView<TextView>(R.id.information_title), item.newsId)
    }

    override val itemViewType: Int
        get() = InformationModel.SHOW_TYPE_01
    override val layoutId: Int
        get() = R.layout.layout_information_template01

    override fun onClick(helper: BaseViewHolder, view: View, data: InformationModel, position: Int) {
        helper.setTextColor(R.id.information_title, Color.parseColor("#999999"))
        UiUtils.saveInformationStatus(data.newsId)
        NewsDetailActivity.launch(context, data.newsId, data.newsTitle, data.newsDetailUrl)
    }
}
