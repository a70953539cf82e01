/*
 * Shows a replaceable list of fragments as ViewPager2 pages, with each fragment's hashCode as its
 * item id. setNewData changes the held list in place, rebuilds the itemIds cache that containsItem
 * reads, and then notifies the pager.
 */
package com.custom.baselib.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

// Adapter 需要能够动态更新数据
class PagerAdapterFg(
    fg: Fragment,
    data: MutableList<Fragment>,
) : FragmentStateAdapter(fg) {

    // 为 MutableList 以便在 setNewData 中修改
    private var fragments: MutableList<Fragment> = data

    /**
     * This is rebuilt in both branches of setNewData, so containsItem keeps agreeing with
     * getItemId after each update.
     */
    private var itemIds = fragments.map { it.hashCode().toLong() }

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    override fun getItemId(position: Int): Long {
        return fragments[position].hashCode().toLong()
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemIds.contains(itemId)
    }

    // 提供一个方法来设置新数据
    fun setNewData(list: MutableList<Fragment>) {
        // fragments is the list the constructor was given, not a copy, so both branches also
        // change the caller's original list.
        if (list !== fragments) {
            // 如果传入的不是同一个 List 实例，则执行完整的更新
            this.fragments.clear()
            if (list.isNotEmpty()) {
                this.fragments.addAll(list)
            }
            this.itemIds = fragments.map { it.hashCode().toLong() }
        } else {
            if (list.isNotEmpty()) {
                // The incoming list is the held list itself here, so clearing it first would empty
                // the source. Copying it keeps the items for addAll.
                val listCopy = ArrayList(list)
                this.fragments.clear()
                this.fragments.addAll(listCopy)
            } else {
                this.fragments.clear()
            }
            this.itemIds = fragments.map { it.hashCode().toLong() }
        }
        // 通知 ViewPager2 数据集已更改
        notifyDataSetChanged()
    }
}
