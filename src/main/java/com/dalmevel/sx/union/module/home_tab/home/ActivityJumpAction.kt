/*
 * Dismisses the fragment's activity popup, then opens a news detail page for title and url; with
 * no popup, nothing launches.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity

internal class ActivityJumpAction(
    private val fragment: HomeFragment,
    private val title: String,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        HomeFragment.getActivityPop(fragment)?.dismissWith {
            NewsDetailActivity.launch(fragment.mContext, "", title, url)
        }
    }
}
