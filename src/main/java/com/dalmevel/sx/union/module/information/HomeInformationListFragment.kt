/*
 * Loads one list of InformationModel items from the URL given to newInstance and shows them with
 * InformationAdapter, with pull refresh and load more turned off. initViews shows the loading
 * state, reads the URL and builds dataList and the adapter. setupViews then attaches the adapter,
 * starts loadData and adds the optional scroll listener. loadData fetches on ioDispatcher, parses
 * the "list" array and switches to the content, empty or error state. Both retry hooks return to
 * loading and run it again.
 */
package com.dalmevel.sx.union.module.information

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseListFragment
import com.dalmevel.sx.union.model.InformationModel
import com.dalmevel.sx.union.network.ApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeInformationListFragment : BaseListFragment() {

    private lateinit var dataList: MutableList<InformationModel>

    private lateinit var adapter: InformationAdapter
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var url:String = ""

    //网络请求相关处理
    private fun loadData(): Job {
        // Any failure in the request or the parsing switches to the error state through the error
        // handler.
        return launch(CoroutineErrorHandler { showError() }) {
            val data = withContext(ioDispatcher) {
                val service = RetrofitClient.createService(ApiService::class.java)
                service.fetchJsonObjectByUrl(url)
            }
            // Content is shown before parsing, so a response with no data object stays in the
            // content state with the rows unchanged.
            showContent()
            data.data?.apply {
                val typeToken = object : TypeToken<ArrayList<InformationModel>>() {}.type
                val dataArr = Gson().fromJson<ArrayList<InformationModel>>(
                    this.getAsJsonArray("list"),
                    typeToken
                )
                dataArr?.apply {
                    // Clearing before addAll replaces the old rows instead of appending, so a
                    // retry does not add the same items twice.
                    dataList.clear()
                    dataList.addAll(dataArr)
                    adapter.setList(dataList)
                    if (dataArr.isEmpty())
                        showEmpty()
                }
            }
        }
    }

    override fun getTopLayoutId(): Int {
        return 0
    }

    override fun loadMore() {

    }

    override fun refreshData() {
        setPage(1)
    }


    override fun onEmptyRetry() {
        showLoading()
        loadData()
    }

    override fun onErrorRetry() {
        showLoading()
        loadData()
    }

    override fun setupViews() {
        // adapter is lateinit and created in initViews, so initViews must run before this method
        // or this access throws.
        requireView().findViewById<RecyclerView>(R.id.base_rv).adapter = adapter
        requireView().findViewById<SmartRefreshLayout>(R.id.base_refresh_layout).isEnableRefresh = false
        requireView().findViewById<SmartRefreshLayout>(R.id.base_refresh_layout).isEnableLoadMore = false
        loadData()
        scrollListener?.let {
            requireView().findViewById<RecyclerView>(R.id.base_rv).addOnScrollListener(it)
        }
    }


    override fun initViews() {
        showLoading()
        url = arguments?.getString("url", "").toString()
        dataList = ArrayList()
        adapter = InformationAdapter(dataList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scrollListener = null
    }

    companion object {
        /**
         * The URL goes into arguments, but the listener is only a field on this instance, so a
         * fragment rebuilt from its arguments has the URL and no listener.
         */
        fun newInstance(url:String, listener: RecyclerView.OnScrollListener?): HomeInformationListFragment {
            val fm = HomeInformationListFragment()
            val bundle = Bundle()
            bundle.putString("url", url)
            fm.arguments = bundle
            fm.scrollListener = listener
            return fm
        }
    }
}
