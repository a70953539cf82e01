/*
 * Throttled click handler that sends the user to the home point page through the fragment. Repeat
 * taps within interval ms are ignored unless target is Checkable.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class PointClickListener(
    private val target: View,
    private val interval: Long,
    private val fragment: HomeFragment,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - target.getLongTag() > interval || target is Checkable) {
            target.setLongTag(now)
            fragment.jumpHomePoint()
        }
    }
}
