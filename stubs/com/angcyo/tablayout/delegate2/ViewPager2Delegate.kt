// Stand-in for DslTabLayout's ViewPager2Delegate (com.angcyo.tablayout.delegate2): keeps a ViewPager2 and a DslTabLayout in step.
package com.angcyo.tablayout.delegate2

import androidx.viewpager2.widget.ViewPager2
import com.angcyo.tablayout.DslTabLayout

class ViewPager2Delegate(val viewPager: ViewPager2, val dslTabLayout: DslTabLayout) : ViewPager2.OnPageChangeCallback() {
    companion object {
        @JvmStatic
        fun install(viewPager: ViewPager2, dslTabLayout: DslTabLayout) = ViewPager2Delegate(viewPager, dslTabLayout)
    }

    init {
        viewPager.registerOnPageChangeCallback(this)
        dslTabLayout.setupViewPager(this)
    }

    /**
     * Only page selection is followed here; the library's delegate also handles onPageScrolled, so
     * its indicator tracks the swipe.
     */
    override fun onPageSelected(position: Int) = dslTabLayout.setCurrentItem(position, true, false)

    fun onSetCurrentItem(fromIndex: Int, toIndex: Int, reselect: Boolean, fromUser: Boolean) {
        if (fromUser && !reselect && toIndex != viewPager.currentItem) viewPager.setCurrentItem(toIndex, false)
    }
}
