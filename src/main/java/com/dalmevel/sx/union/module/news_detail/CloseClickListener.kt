/*
 * Click listener that finishes the activity but ignores repeat clicks arriving within delay
 * milliseconds of the last accepted one, whose time is kept in a long tag on target.
 */
package com.dalmevel.sx.union.module.news_detail

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

internal class CloseClickListener(
    private val target: View,
    private val delay: Long,
    private val activity: NewsDetailActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now: Long = System.currentTimeMillis()
        val last = target.getLongTag()
        // Checkable targets skip the throttle; e.g. delay 500, last 1000, now 1300 gives 300, so
        // the click is ignored.
        if (now - last > delay || target is Checkable) {
            target.setLongTag(now)
            activity.finish()
        }
    }
}
