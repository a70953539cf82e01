/*
 * Throttled click handler for the home column's "more" entry. An accepted click records an
 * analytics event under the entry's name and jumps to its url.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class MoreInfoClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            val m = HomeFragment.getHomeData(fragment).homeColumnInfoMoreInfo
            // When homeColumnInfoMoreInfo is null the click does nothing, but the timestamp is
            // already stored, so repeat taps are still throttled.
            m?.let {
                HomeFragment.getAnalyzeHelperStatic(fragment).addAnalyze(m.name)
                fragment.jump(m.id,m.itemFlag,m.loginFlag,m.name,m.url)
            }
        }
    }
}
