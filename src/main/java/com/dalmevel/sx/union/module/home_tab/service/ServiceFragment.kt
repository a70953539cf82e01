/*
 * Shows a vertical list of service columns alongside a horizontal tab strip and keeps the two in
 * step in both directions. initData reads serviceAdapter, so initViews must have run first to
 * create the list and adapter. reqNetData fetches the services off the main thread, refills the
 * list and rebuilds one tab per entry. A tab tap scrolls the list to that index, and scrolling the
 * list selects the tab of the first visible item. currentPosition is the state shared between the
 * tab callback and the scroll sync.
 */
package com.dalmevel.sx.union.module.home_tab.service

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.angcyo.tablayout.DslTabLayout
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.MainActivity
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseFragmentImpl
import com.dalmevel.sx.union.common.getDensityInt
import com.dalmevel.sx.union.common.getDrawableById
import com.dalmevel.sx.union.model.ServiceModel
import com.dalmevel.sx.union.network.AnalyzeHelper
import com.dalmevel.sx.union.network.ApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServiceFragment : BaseFragmentImpl() {
    private lateinit var serviceData: MutableList<ServiceModel>
    private lateinit var serviceAdapter: ServiceColumnAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Index the tab layout last reported as selected; syncIndicator compares against it to skip a
     * redundant selection.
     */
    private var currentPosition = 0

    private val analyzeHelper by lazy { AnalyzeHelper(this) }

    private fun getTabView(tab: String): View {
        // Inflating with a null parent means layout attributes on the root of the inflated layout
        // are not applied.
        val itemView: TextView =
            layoutInflater.inflate(R.layout.layout_column_tab, null) as TextView
        itemView.textSize = 15f
        itemView.text = tab
        return itemView
    }

    private fun syncIndicator(position: Int) {
        if (currentPosition == position) {
            return
        }
        // view? turns the call into a no-op when the fragment has no view by the time the delayed
        // scroll callback runs.
        view?.findViewById<DslTabLayout>(R.id.service_indicator)?.setCurrentItem(position)
    }

    private fun initIndicator() {
        requireView().findViewById<DslTabLayout>(R.id.service_indicator).apply {
            configTabLayoutConfig {
                // 标签样式
                tabMaxScale = 1.05f
                tabMinScale = 0.95f
                tabEnableGradientScale = true
                tabSelectColor = Color.parseColor("#E50D0D")
                tabDeselectColor = Color.parseColor("#999999")
                // Only the first selected index is used, so single selection is assumed. Only user
                // taps that change the selection scroll the list, putting the item at the top
                // (offset 0). Selection made by syncIndicator just updates currentPosition and
                // does not scroll back.
                onSelectIndexChange = { _, selectIndexList, reselect, fromUser ->
                    val index = selectIndexList[0]
                    if (fromUser && !reselect) {
                        // 通过手指点击触发的
                        layoutManager.scrollToPositionWithOffset(index,0)
                    }
                    currentPosition = index
                }
                this@apply.tabIndicator.apply {
                    indicatorWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                    indicatorHeight = getDensityInt() * 2
                    indicatorDrawable = getDrawableById(R.drawable.indicator_bottom_line)
                    indicatorStyle = 18
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_service
    }

    override fun getTopLayoutId(): Int {
        return R.layout.layout_service_top
    }

    /**
     * Any error in the request shows the empty state. The call runs on ioDispatcher, and the rest
     * resumes on the launching context to update views. If data is null, loading hides but the
     * list and tabs stay as they were.
     */
    private fun reqNetData(): Job = launch(CoroutineErrorHandler {
        showEmpty()
    }) {
        val result = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java).getServices()
        }
        hideLoading()
        result.data?.let {
            // The same list object is refilled rather than replaced, because the adapter was built
            // around serviceData.
            serviceData.clear()
            serviceData.addAll(it)
            serviceAdapter.setList(serviceData)
            // Tabs are cleared and re-added in list order, so tab i matches item i, which the
            // scroll sync relies on.
            requireView().findViewById<DslTabLayout>(R.id.service_indicator).removeAllViews()
            serviceData.forEach { item ->
                requireView().findViewById<DslTabLayout>(R.id.service_indicator)
                    .addView(getTabView(item.name))
            }
        }
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        initIndicator()
        // Must be assigned before scrolling, since the scroll listener and tab callback both use
        // it.
        layoutManager = LinearLayoutManager(mContext)
        requireView().findViewById<RecyclerView>(R.id.service_column_rv).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.service_column_rv).adapter = serviceAdapter
        requireView().findViewById<RecyclerView>(R.id.service_column_rv)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // 第一个可见位置
                    val firstItemPosition = layoutManager.findFirstVisibleItemPosition()
                    // The position is captured now, but the tab update waits 200 ms. Each scroll
                    // event posts its own callback, so a fling can queue several.
                    requireView().findViewById<RecyclerView>(R.id.service_column_rv)
                        .postDelayed({
                            syncIndicator(firstItemPosition)
                        }, 200)
                }
            })
        reqNetData()
    }

    /**
     * Shows the bottom bar every time this fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.setBottomBarVisible(true)
    }

    override fun initViews() {
        showLoading()
        serviceData = mutableListOf()
        // Null items are ignored; otherwise the item's name is recorded through analyzeHelper
        // before jumping with its fields.
        serviceAdapter = ServiceColumnAdapter(serviceData) {
            it?.let {
                analyzeHelper.addAnalyze(it.name)
                jump(it.id, it.itemFlag, it.loginFlag, it.name, it.url)
            }
        }
    }

    override fun onErrorRetry() {
        // Both retry paths show loading and restart the same request; reqNetData hides loading
        // once the call returns.
        showLoading()
        reqNetData()
    }

    override fun onEmptyRetry() {
        showLoading()
        reqNetData()
    }
}
