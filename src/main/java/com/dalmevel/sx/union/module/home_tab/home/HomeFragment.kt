/*
 * Builds the home tab from one fetched JSON object. The object fills the banners, the pages of
 * service icons, the activity grid and list, today's news and the column tabs, each with a pager
 * of news-list fragments. initData loads the page and the gray flag together. The popup advert is
 * fetched only after the gray-flag job ends, so the popup gets the gray flag once that fetch has
 * succeeded. The click listener classes receive this fragment and call its public methods. The
 * companion object gives those listeners access to the private state.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import cn.bertsir.zbar.Qr.ScanResult
import cn.bertsir.zbar.QrConfig
import cn.bertsir.zbar.QrManager
import com.custom.baselib.adapter.PagerAdapter
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.MainActivity
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseFragmentImpl
import com.dalmevel.sx.union.common.ImageTitleAdapter
import com.dalmevel.sx.union.common.getDensityInt
import com.dalmevel.sx.union.model.HomeColumnParent
import com.dalmevel.sx.union.model.HomeModel
import com.dalmevel.sx.union.module.information.HomeInformationListFragment
import com.dalmevel.sx.union.network.AnalyzeHelper
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.PermissionUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.dispatcher.ktx.withPermissionsCheck

class HomeFragment : BaseFragmentImpl() {

    /**
     * Starts empty, so jumpHomePoint finds no homePoint and does nothing before the first load.
     */
    private var homeData = HomeModel()
    private val analyzeHelper by lazy { AnalyzeHelper(this) }
    /**
     * Set by fetchActivityPop; read by other classes through getActivityPop.
     */
    private var activityPop: BasePopupView? = null
    /**
     * Set by fetchGrayFlag and read when the popup and the bottom bar are built.
     */
    private var isGray = false

    /**
     * All three adapters start with empty lists and are filled by setList in setHomeData.
     */
    private val columnAdapter = HomeColumnAdapterParent(mutableListOf())
    private val activityColumnAdapter = HomeActivityColumnAdapter(mutableListOf())
    private val activityListAdapter = ActivityListAdapter(mutableListOf())

    // 资讯列表上滑时，首页滚动到资讯栏目
    private val newsScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Any upward swipe in a news list (dy > 0) scrolls the outer page to the top of the
            // news section.
            if (dy > 0) home_nsv.smoothScrollTo(0, home_news_ll.top)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initViews() {
        // The overlay stays until loadHome shows the content or the error state.
        showLoading()
        home_search_tv.setOnClickListener(SearchClickListener(home_search_tv, 500, this))
        home_scan_iv.setOnClickListener(ScanClickListener(home_scan_iv, 500, this))
        home_msg_iv.setOnClickListener(MessageClickListener(home_msg_iv, 500, this))
        home_org_iv.setOnClickListener(OrgClickListener(home_org_iv, 500, this))
        home_point_iv.setOnClickListener(PointClickListener(home_point_iv, 500, this))
        home_more_tv.setOnClickListener(MoreInfoClickListener(home_more_tv, 500, this))
        home_column_rv.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        // Snaps the horizontal list one page at a time; each page holds up to ten icons.
        PagerSnapHelper().attachToRecyclerView(home_column_rv)
        home_column_rv.adapter = columnAdapter
        columnAdapter.setListener { _, it -> jump(it.id, it.itemFlag, it.loginFlag, it.name, it.url) }
        home_activity_column_rv.layoutManager = GridLayoutManager(mContext, 2)
        home_activity_column_rv.adapter = activityColumnAdapter
        activityColumnAdapter.setOnItemClickListener { _, _, i ->
            val it = activityColumnAdapter.data[i]
            jump(it.id, it.itemFlag, it.loginFlag, it.name, it.url)
        }
        home_activity_list_rv.layoutManager = LinearLayoutManager(mContext)
        home_activity_list_rv.adapter = activityListAdapter
        activityListAdapter.setOnItemClickListener { _, _, i ->
            val it = activityListAdapter.data[i]
            // Activity list entries always pass itemFlag 0.
            jump(it.id, 0, it.loginFlag, it.activityName, it.path)
        }
        home_indicator.configTabLayoutConfig(TabConfigAction(home_indicator, this))
        // Swiping is off, so pages change only through code such as selectColumn.
        home_vp.isUserInputEnabled = false
    }

    override fun initData() {
        loadHome()
        // invokeOnCompletion fires whether the gray-flag job succeeds, fails or is cancelled, so
        // the popup is requested in every case.
        fetchGrayFlag().invokeOnCompletion { fetchActivityPop() }
    }

    override fun onErrorRetry() {
        showLoading()
        loadHome()
    }

    /**
     * Any failure in the fetch or in building the views goes to the handler, which shows the error
     * state.
     */
    private fun loadHome(): Job = launch(CoroutineErrorHandler { showError() }) {
        val data = withContext(ioDispatcher) { fetchHome() }.data
        showContent()
        // Null data leaves the content visible but with the views from the previous state.
        data?.let { setHomeData(it) }
    }

    private fun setHomeData(json: JsonObject) {
        homeData = Gson().fromJson(json, HomeModel::class.java)
        showBanner(home_top_banner, homeData.topBanner, true)
        showBanner(home_neck_banner, homeData.neckBanner, false)
        showBanner(home_belt_banner, homeData.beltBanner, false)
        homeData.homeSearch?.let { home_search_tv.text = it.name }
        // The message icon is hidden when the message list is null or empty.
        home_msg_iv.visibility = if (homeData.myMessageList.isNullOrEmpty()) View.GONE else View.VISIBLE
        // 服务大厅图标：每页两行，每行五个
        val columns: List<HomeModel.HomeColumn>? = Gson().fromJson(
            json["serviceHallIcons"], object : TypeToken<List<HomeModel.HomeColumn>>() {}.type
        )
        // Ten icons per page (two rows of five); for example, 23 icons make pages of 10, 10 and 3.
        columnAdapter.setList(columns.orEmpty().chunked(10).map { HomeColumnParent().apply { dataList = it } })
        activityColumnAdapter.setList(homeData.homeColumnSecondList)
        activityListAdapter.setList(homeData.activityList)
        homeData.activityAllUrlList?.firstOrNull()?.let {
            home_activity_ll.setOnClickListener(HotActivityClickListener(home_activity_ll, 500, this, it))
        }
        // Cleared first so that a reload after onErrorRetry does not add the news lines twice.
        home_today_news_ll.removeAllViews()
        homeData.todayNewsList?.forEach { item ->
            val tv = TextView(mContext)
            tv.text = item.title
            tv.setSingleLine()
            tv.setPadding(0, getDensityInt() * 6, 0, getDensityInt() * 6)
            tv.setOnClickListener(NewsClickListener(tv, 500, this, item))
            home_today_news_ll.addView(tv)
        }
        val infoList = homeData.columnInfoList.orEmpty()
        // Tabs are rebuilt in infoList order, so tab i and pager page i show the same column.
        home_indicator.removeAllViews()
        infoList.forEach {
            home_indicator.addView((layoutInflater.inflate(R.layout.layout_column_tab, null) as TextView).apply { text = it.name })
        }
        // A new adapter replaces every page fragment, and each one gets newsScrollListener.
        home_vp.adapter = PagerAdapter(requireActivity(),
            infoList.map { HomeInformationListFragment.newInstance(it.url, newsScrollListener) })
    }

    private fun showBanner(container: FrameLayout, list: MutableList<HomeModel.HomeBanner>?, showTitle: Boolean) {
        container.removeAllViews()
        // Old banners are removed first, so an empty or null list leaves the container empty and
        // hidden.
        container.visibility = if (list.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (list.isNullOrEmpty()) return
        val banner = Banner<HomeModel.HomeBanner, ImageTitleAdapter>(mContext)
        banner.setAdapter(ImageTitleAdapter(list, showTitle))
        banner.setIndicator(CircleIndicator(mContext))
        // Binds the banner to the view's lifecycle, not to the fragment's.
        banner.addBannerLifecycleObserver(viewLifecycleOwner)
        // Banner clicks pass 0 for both itemFlag and loginFlag.
        banner.setOnBannerListener { data, _ -> jump(data.id, 0, 0, data.title, data.detailUrl) }
        container.addView(banner)
    }

    private fun fetchGrayFlag(): Job = launch(CoroutineErrorHandler(GrayFlagErrorHandler)) {
        // Only a value of 1 turns gray mode on; null data or any other value leaves it off.
        isGray = withContext(ioDispatcher) { fetchAppBlackFlag() }.data == 1
        if (isGray) {
            val paint = Paint()
            paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            // A saturation of 0 on the layer paint draws the whole fragment view in grayscale.
            requireView().setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        }
        // Runs only when the fetch succeeded; it updates the bottom bar whether gray mode is on or
        // off.
        applyBottomBarGrayscale()
    }

    private fun fetchActivityPop(): Job = launch(CoroutineErrorHandler { }) {
        val data = withContext(ioDispatcher) { RetrofitClient.createService(ApiService::class.java).getAdvert() }.data
        // A null parse result ends the job without a popup; failures go to the empty handler and
        // are ignored.
        val info = Gson().fromJson(data, PopupInfo::class.java) ?: return@launch
        // Without a cover image there is nothing to show, so no popup appears.
        if (info.url.isEmpty()) return@launch
        // loading carries the gray mode into the popup.
        info.loading = isGray
        val pop = HomeActivityPop(mContext, info)
        pop.setClickListener { ActivityJumpAction(this@HomeFragment, it.title, it.jumpUrl)() }
        activityPop = XPopup.Builder(mContext).asCustom(pop).show()
    }

    /**
     * MainActivity切换tab时调用：底部栏只在首页选中时显示灰色
     */
    fun applyBottomBarGrayscale() {
        // Posted to the view's queue; nothing happens when the view is gone or the host is not
        // MainActivity.
        view?.post { (activity as? MainActivity)?.setBottomBarGrayscale(isGray) }
    }

    fun selectColumn(index: Int) {
        // false switches pages without the scroll animation.
        home_vp.setCurrentItem(index, false)
    }

    fun jumpHomePoint() {
        // Nothing happens when the loaded data has no homePoint.
        homeData.homePoint?.let { jump(it.id, it.itemFlag, it.loginFlag, it.name, it.url) }
    }

    fun showPermissionRationale(text: String, onOk: () -> Unit) {
        showConfirmDialog("权限说明", text, "确定", onOk)
    }

    fun openScan() {
        // The rationale step continues at once, and both denial cases show the same toast.
        requireActivity().withPermissionsCheck(
            *PermissionUtils.CAMERA_PERMISSIONS,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showCameraDenied,
            onNeverAskAgain = ::showCameraDenied
        ) {
            val config = QrConfig.Builder().setDesText(getString(R.string.scan_hint_text)).setShowDes(true).create()
            QrManager.getInstance().init(config).startScan(requireActivity(), object : QrManager.OnScanResultCallback {
                override fun onScanSuccess(result: ScanResult?) {
                    val content = result?.content ?: return
                    // Content that starts with "http" is opened as a page; any other text is only
                    // shown as a toast.
                    if (content.startsWith("http")) jump("", 0, 0, "", content) else showNormalToast(content)
                }

                override fun openAlbum() {
                }
            })
        }
    }

    private fun showCameraDenied() {
        showNormalToast("没有相机权限!")
    }

    /**
     * 我的驿站：按组织id查询驿站H5地址后打开
     */
    fun queryStationH5Url(orgId: String, orgName: String): Job = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        showNormalToast(it.msg)
    }) {
        // The handler above also dismisses the dialog, so a failed request does not leave it on
        // screen.
        showLoadingDialog()
        val data = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java).getStationInfo(orgId)
        }.data
        dismissLoadingDialog()
        val url = data?.get("url")?.asString
        // A missing or empty url ends the call quietly after the dialog is dismissed.
        if (!url.isNullOrEmpty()) jump("", 0, 0, orgName, url)
    }

    companion object {
        /**
         * The companion gives the listener classes access to private fields without making those
         * fields public.
         */
        fun getActivityPop(f: HomeFragment): BasePopupView? = f.activityPop
        fun getAnalyzeHelperStatic(f: HomeFragment): AnalyzeHelper = f.analyzeHelper
        fun getHomeData(f: HomeFragment): HomeModel = f.homeData
    }
}
