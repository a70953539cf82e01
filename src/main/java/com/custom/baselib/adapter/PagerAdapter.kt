/*
 * Shows a fixed list of fragments as ViewPager2 pages, using each fragment's hashCode as its item
 * id; itemIds is computed once from the list, so containsItem only matches the fragments passed to
 * the constructor.
 */
package com.custom.baselib.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class PagerAdapter(
    fg: FragmentActivity,
    data: List<Fragment>,
) : FragmentStateAdapter(fg) {
    private var fragments: List<Fragment> = data
    /**
     * This cache must match getItemId, and it does here because the fragment list never changes
     * after construction.
     */
    private var itemIds = fragments.map { it.hashCode().toLong() }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    // 实现 getItemId
    override fun getItemId(position: Int): Long {
        // 使用 Fragment 的 hashCode 作为 ID
        return fragments[position].hashCode().toLong()
    }

    // 实现 containsItem
    override fun containsItem(itemId: Long): Boolean {
        return itemIds.contains(itemId)
    }

}
