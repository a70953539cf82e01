/*
 * Binds a text-only list row with title, date, like count and comment count, with no image to size
 * or load. Routing and layout inflation follow itemViewType and layoutId. On click, the title
 * turns #999999, newsId is saved via UiUtils, and NewsDetailActivity launches with the id, title
 * and detail URL.
 */
package com.dalmevel.sx.union.module.information

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.model.InformationModel
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity

/**
 * 0张图
 * */
class InformationTemplate05Provider : BaseItemProvider<InformationModel>() {
    override fun convert(helper: BaseViewHolder, item: InformationModel) {
        // Counts are shown with a trailing 赞 (like) or 评 (comment) suffix added by string
        // concatenation.
        helper.setText(R.id.information_title, item.newsTitle)
                .setText(R.id.information_date, item.updateTime)
                .setText(R.id.information_zan_count, item.newsZanCount + "赞")
                .setText(R.id.information_look_count, item.commentCount + "评")
        UiUtils.setStatusTextColor(helper.getView<TextView>(R.id.information_title), item.newsId)
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: InformationModel, position: Int) {
        helper.setTextColor(R.id.information_title, Color.parseColor("#999999"))
        UiUtils.saveInformationStatus(data.newsId)
        NewsDetailActivity.launch(context, data.newsId, data.newsTitle, data.newsDetailUrl)
    }

    override val itemViewType: Int
        get() = InformationModel.SHOW_TYPE_05
    override val layoutId: Int
        get() = R.layout.layout_information_template05
}
