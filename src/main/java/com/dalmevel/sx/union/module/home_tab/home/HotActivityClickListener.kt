/*
 * Throttled click handler for a hot-activity icon. An accepted click records an analytics event
 * under a fixed label, then passes the icon's jump flag, login flag and url to the fragment's
 * jump.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.HomeModel

class HotActivityClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
    private val info: HomeModel.ServiceHallIconsInfo
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        // Taps that come within interval ms of the last accepted one are dropped.
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            HomeFragment.getAnalyzeHelperStatic(fragment).addAnalyze("热门活动")
            fragment.jump("", info.jumpFlag, info.loginFlag, "热门活动", info.url)
        }
    }
}
