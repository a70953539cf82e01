/*
 * Shows the signed-in user's member card. On each resume it records an analytics event and fills
 * the card fields from the user's memberInfo. With no memberInfo the empty state shows instead,
 * and an empty-state retry tries again.
 */
package com.dalmevel.sx.union.module.home_tab.card

import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseFragmentImpl
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.network.AnalyzeHelper
import com.dalmevel.sx.union.network.AnalyzeType
import kotlinx.android.synthetic.main.fragment_center.*

/**
 * 会员卡
 */
class CenterFragment : BaseFragmentImpl() {

    override fun getLayoutId(): Int = R.layout.fragment_center

    // 只在本页显示时记录（ViewPager2只让当前页resume）
    override fun onResume() {
        super.onResume()
        // Logged on each resume, so coming back to the page counts again.
        AnalyzeHelper(this).addAnalyze(AnalyzeType.MEMBER_CARD.value)
        showCard()
    }

    override fun onEmptyRetry() = showCard()

    private fun showCard() {
        // 未登录或未认证会员时显示空页面
        val info = App.getInstance().getCurrentUser()?.memberInfo ?: return showEmpty()
        showContent()
        card_name.text = info.name
        card_dept.text = "${info.deptName}会员"
        card_station.text = "服务卡号：${info.stationCard}"
        card_no.text = "证件号码：${info.cardNo}"
        card_pocket.text = "电子钱包：${info.ePocketNum}"
        card_statement.setOnClickListener {
            NewsDetailActivity.launch(mContext, "", "账户声明", PageUrls.bankStatementUrl)
        }
        card_account.setOnClickListener {
            // The account page URL ends with the station card number, for example the base URL
            // followed by the card digits.
            NewsDetailActivity.launch(mContext, "", "账户信息", PageUrls.bankAccountInfoUrl + info.stationCard)
        }
    }
}
