/*
 * Throttled click handler for a today-news item that opens the item's jumpUrl through the
 * fragment's jump, passing its id and title.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.HomeModel

class NewsClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
    private val item: HomeModel.ToDayNewsListItem
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            // Both flags are passed as 0, where other listeners forward the item's own jump and
            // login flags.
            fragment.jump(item.id, 0, 0, item.title, item.jumpUrl)
        }
    }
}
