/*
 * Selection callback for the indicator: when the user clicks a tab that is not already selected,
 * the home ViewPager2 moves without animation to the last selected index.
 */
package com.dalmevel.sx.union.module.home_tab.home

import androidx.viewpager2.widget.ViewPager2
import com.dalmevel.sx.union.R

internal class IndicatorSelectAction(
    private val fragment: HomeFragment
) : (Int, List<Int>, Boolean, Boolean) -> Unit {
    override fun invoke(n: Int, selectList: List<Int>, reselect: Boolean, fromClick: Boolean) {
        if (fromClick && !reselect) {
            val last = selectList.last()
            fragment.requireView().findViewById<ViewPager2>(R.id.home_vp).setCurrentItem(last, false)
        }
    }
}
