/*
 * Reuses the activity_main layout as a titled "会员卡" screen that shows a single CenterFragment in a
 * ViewPager2. initData builds the fragment list, and init then sets up the title bar and the
 * pager. The tab strip and the container view stay hidden.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.angcyo.tablayout.DslTabLayout
import com.angcyo.tablayout.delegate2.ViewPager2Delegate
import com.custom.baselib.adapter.PagerAdapter
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.module.home_tab.card.CenterFragment

class ShowVipInfoActivity: BaseActivityImpl() {

    private lateinit var fragments : MutableList<Fragment>

    override fun getContentLayoutId() = R.layout.activity_main

    override fun isTitleVisible(): Boolean {
        return true
    }

    private fun setupTitleBar() {
        showBack(true)
        setTitleText("会员卡")
        // The !! throws if title_iv_right is missing from the layout.
        findViewById<View>(R.id.title_iv_right)!!.visibility = View.GONE
        findViewById<DslTabLayout>(R.id.indicator).visibility = View.GONE
        findViewById<View>(R.id.view_container).visibility = View.GONE
    }

    /**
     * This reads the lateinit fragments list, so initData must have run first or the access
     * throws.
     */
    override fun init() {
        setupTitleBar()
        // The limit equals the fragment count, here 1, so every page stays alive.
        findViewById<ViewPager2>(R.id.vp).offscreenPageLimit = fragments.size
        findViewById<ViewPager2>(R.id.vp).adapter = PagerAdapter(this, fragments)
        // Swiping is disabled, so pages change only through code or the linked indicator.
        findViewById<ViewPager2>(R.id.vp).isUserInputEnabled = false
        // Links the hidden indicator to the pager so their selected positions stay in step.
        ViewPager2Delegate.install(findViewById<ViewPager2>(R.id.vp), findViewById<DslTabLayout>(R.id.indicator))

    }

    override fun initData() {
        fragments = arrayListOf()
        fragments.add(CenterFragment())
    }

    override fun loadData() {

    }

    override fun initListeners() {

    }
}
