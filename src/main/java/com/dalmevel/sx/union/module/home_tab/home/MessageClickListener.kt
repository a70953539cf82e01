/*
 * Throttled click handler that opens the first entry of the home data's message list through the
 * fragment's jump, passing its id, flags, name and url.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class MessageClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            // myMessageList must be non-null and non-empty, or this line throws.
            val data = HomeFragment.getHomeData(fragment).myMessageList!![0]
            fragment.jump(data.id, data.jumpFlag, data.loginFlag, data.name, data.url)
        }
    }
}
