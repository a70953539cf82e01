/*
 * Tab layout setup: it turns on bold tab text, sizes the items so four fit across the screen, and
 * sends a user click on a new tab to the fragment's selectColumn.
 */
package com.dalmevel.sx.union.module.home_tab.home

import com.angcyo.tablayout.DslTabLayout
import com.angcyo.tablayout.DslTabLayoutConfig
import com.custom.baselib.codec.ScreenUtils
import com.dalmevel.sx.union.common.getDensityInt

internal class TabConfigAction(
    private val layout: DslTabLayout,
    private val fragment: HomeFragment
) : (DslTabLayoutConfig) -> Unit {
    override fun invoke(cfg: DslTabLayoutConfig) {
        cfg.tabEnableTextBold = true
        cfg.tabUseTypefaceBold = true
        // Width is (screen width − 45 × getDensityInt()) / 4 with integer division; for example,
        // 1080 and 3 give (1080 − 135) / 4 = 236.
        layout.itemWidth =
            (ScreenUtils.getScreenWidth(fragment.mContext) - getDensityInt() * 45) / 4

        cfg.onSelectIndexChange = { n: Int, selectIndexList: List<Int>, reselect: Boolean, fromClick: Boolean ->
            if (fromClick && !reselect) {
                // 选中
                val last = selectIndexList.last()
                fragment.selectColumn(last)
            }
        }
    }
}
