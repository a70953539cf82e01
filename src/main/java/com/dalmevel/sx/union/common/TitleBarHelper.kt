/*
 * Extends the news detail top card under the status bar. It adds the status bar height to the
 * card's top padding, and to its height when that height is fixed.
 */
package com.dalmevel.sx.union.common

import android.app.Activity
import androidx.cardview.widget.CardView
import com.dalmevel.sx.union.R

class TitleBarHelper(activity: Activity) {
    init {
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        val top = if (id > 0) res.getDimensionPixelSize(id) else 0
        activity.findViewById<CardView>(R.id.news_detail_top_cd)?.apply {
            // Match and wrap heights are negative, so only a fixed height grows; for example, 48px
            // becomes 72px with a 24px status bar.
            if (layoutParams.height > 0) layoutParams.height += top
            setContentPadding(contentPaddingLeft, contentPaddingTop + top, contentPaddingRight, contentPaddingBottom)
        }
    }
}
