/*
 * Shows InformationModel rows through InformationAdapter in the base list layout's RecyclerView.
 * newInstance packs the category id, search key and org id into the fragment's arguments.
 * initViews builds the list and adapter that setupViews then attaches.
 */
package com.dalmevel.sx.union.module.information

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseListFragment
import com.dalmevel.sx.union.model.InformationModel

class InformationListFragment : BaseListFragment() {

    private lateinit var dataList: MutableList<InformationModel>

    private lateinit var adapter: InformationAdapter

    override fun getTopLayoutId(): Int {
        return 0
    }

    override fun loadMore() {

    }

    /**
     * Refreshing resets paging to the first page.
     */
    override fun refreshData() {
        setPage(1)
    }


    override fun onEmptyRetry() {
    }

    override fun onErrorRetry() {
    }

    override fun setupViews() {
        // adapter is lateinit and set in initViews, so initViews must run before this method or
        // this access throws.
        requireView().findViewById<RecyclerView>(R.id.base_rv).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews() {
        dataList = ArrayList()
        adapter = InformationAdapter(dataList)
        arguments?.getString("cate_id")
        arguments?.getString("search_key")
        arguments?.getBoolean("is_collect")
        arguments?.getString("org_id")
    }

    companion object {
        /**
         * key and orgId default to empty strings, so every bundle holds all three keys, with ""
         * for any that were left out.
         */
        fun newInstance(cateId: String, key:String = "", orgId:String = ""): InformationListFragment {
            val fm = InformationListFragment()
            val bundle = Bundle()
            bundle.putString("cate_id", cateId)
            bundle.putString("search_key", key)
            bundle.putString("org_id", orgId)
            fm.arguments = bundle
            return fm
        }
    }
}
