/*
 * Throttled click handler for the home search entry. It logs the entry's url and jumps with the
 * entry's id, item flag, login flag, name and url.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.custom.baselib.codec.LogUtils
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class SearchClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            val m = HomeFragment.getHomeData(fragment).homeSearch
            // When homeSearch is null the click has no effect, though the timestamp is still
            // updated.
            m?.let {
                LogUtils.logObject(" m.url:${m.url}")
                fragment.jump(m.id, m.itemFlag, m.loginFlag, m.name, m.url)
            }
        }
    }
}
