/*
 * Reads title, search and cate_id from the launching intent, shows the title shortened if long,
 * and places an InformationListFragment for that category and search in ifm_container.
 */
package com.dalmevel.sx.union.module.information

import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl

/**
 * 资讯-列表页
 */
class InformationListActivity: BaseActivityImpl() {

    private var title: String = ""
    private var search: String = ""
    private var cateId: String = ""
    override fun initListeners() {

    }

    override fun initViews() {

    }

    override fun getContentLayoutId() = R.layout.layout_information_list

    override fun init() {
        title.also {
            // Titles of up to 10 characters show whole. Longer ones keep their first 9 and add
            // "...", so a 12-character title shows as 9 characters plus the dots.
            if (title.length <= 10) {
                setTitleText(title)
            } else {
                setTitleText(title.substring(0, 9) + "...")
            }
        }?.also {
            // This block always runs, because also returns the non-null title. search becomes the
            // fragment's key and orgId keeps its default.
            val fragment = InformationListFragment.newInstance(cateId, search)

            supportFragmentManager.beginTransaction()
                .replace(R.id.ifm_container, fragment)
                .commit()
        }
    }

    override fun readIntentExtras() {
        title = intent.getStringExtra("title").toString()
        search = intent.getStringExtra("search").toString()
        cateId = intent.getStringExtra("cate_id").toString()
    }

    override fun isTitleVisible(): Boolean {
        return true
    }

    companion object {

    }
}
