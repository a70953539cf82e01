/*
 * Runs the main screen: a five-tab bottom bar that drives a ViewPager2 of fragments, plus routing
 * of deep links and push payloads into in-app web pages. initData builds the fragment list and
 * registers the result launcher, and init then wires the pager and indicator to that list, so
 * initData has to run first. A deep link stores schemeUrl, schemeTitle and loginFlag, and
 * routeScheme then opens the page directly or behind a login or membership gate. When the login or
 * certification screen returns RESULT_OK, the stored values go through routeScheme again. The map
 * tab opens a web page, and the shop tab runs login and certification checks, then a remote check
 * that picks a hot URL or a code-based shopping URL.
 */
package com.dalmevel.sx.union

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.get
import androidx.fragment.app.Fragment
import com.angcyo.tablayout.delegate2.ViewPager2Delegate
import com.binioter.guideview.GuideBuilder
import com.custom.baselib.BaseApplication
import com.custom.baselib.adapter.PagerAdapter
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.LocationHelper
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.model.ShoppingMallCheckModel
import com.dalmevel.sx.union.module.home_tab.card.CenterFragment
import com.dalmevel.sx.union.module.home_tab.home.HomeFragment
import com.dalmevel.sx.union.module.home_tab.home.ThreeGuideProvider
import com.dalmevel.sx.union.module.home_tab.home.WaitFragment
import com.dalmevel.sx.union.module.home_tab.my.MyFragment
import com.dalmevel.sx.union.module.home_tab.service.ServiceFragment
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.module.splash.SplashAdCache
import com.dalmevel.sx.union.module.version.UpdateUtils
import com.dalmevel.sx.union.network.AnalyzeHelper
import com.dalmevel.sx.union.network.AnalyzeType
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.service.CustomerServiceHelper
import java.net.URLDecoder
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import permissions.dispatcher.ktx.withPermissionsCheck

class MainActivity : BaseActivityImpl() {
    /**
     * Handles deep links that arrive while this activity already exists. The push payload is read
     * only from init, so it is not handled here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent==null) return
        handleSchemeIntent(intent)
    }

    // tab的名称
    private val tabTitles = arrayOf("", "", "", "", "")

    /**
     * Indexed by tab position. Each icon array must keep five entries in the same order as the
     * fragments list.
     */
    private val iconsUnSelected = arrayOf(
        R.mipmap.app_tab_home_un,
        R.mipmap.app_tab_service_un,
        R.mipmap.tab_service,
        R.mipmap.app_tab_shop_un,
        R.mipmap.app_tab_my_un
    )

    /**
     * Only the indices of this array are used, in initIndicator's loop, so its length sets how
     * many tabs get built.
     */
    private val tabIconFiles = arrayOf(
        "main_tab_home.json",
        "main_tab_service.json",
        "main_tab_center.json",
        "main_tab_shopping.json",
        "main_tab_my.json"
    )

    private val iconsSelected = arrayOf(
        R.mipmap.app_tab_home_on,
        R.mipmap.app_tab_service_on,
        R.mipmap.tab_service,
        R.mipmap.app_tab_shop_on,
        R.mipmap.app_tab_my_on
    )

    // fragment集合
    private lateinit var fragments: MutableList<Fragment>

    /**
     * Kept apart from the list so tab selection can call applyBottomBarGrayscale on the home page.
     */
    private lateinit var homeFragment: HomeFragment

    /**
     * Set by the update check's success callback and passed straight to downLoadApk.
     */
    private var apkUrl = ""

    /**
     * Expects initData to have filled fragments already, because the pager limit and adapter both
     * read the list.
     */
    override fun init() {
        setTopCardVisible(false)
        initIndicator()
        // Sets the limit to the page count so no fragment is torn down when the user switches
        // tabs.
        vp.offscreenPageLimit = fragments.size
        vp.adapter = PagerAdapter(this, fragments)
        // Swiping is turned off, so pages change only through the indicator's onSelectIndexChange.
        vp.isUserInputEnabled = false
        ViewPager2Delegate.install(vp, indicator)
        // The first callback gets the APK URL and starts a download behind a permission check. The
        // failure callback does nothing.
        updateUtils.checkUpdate(this,{
            apkUrl = it
            downLoadApk(apkUrl)
        },{})
        if (App.getInstance().getCurrentUser()!=null){
            getUserInfo()
        }
        //处理普通跳转
        vp.post({
            // Posted to the pager so that any page opened from a push starts after the first
            // layout pass.
            handlePushIntent()
        })
        // 请求闪屏广告
        SplashAdCache.queryAd()
        //处理跳转
        handleSchemeIntent(intent)

        // Runs after deep-link routing, which has already started any page it opens.
        CustomerServiceHelper.initSdk()
    }
    /**
     * These three hold the last deep-link target so handleActivityResult can replay it after login
     * or certification. loginFlag -1 means no gate.
     */
    private var schemeTitle = ""
    private var schemeUrl = ""
    private var loginFlag = -1
    /**
     * Creates the fragments in tab order: home, service, center, wait, my. Registering the
     * launcher here keeps it ahead of the activity start, which registerForActivityResult
     * requires.
     */
    override fun initData() {
        fragments = ArrayList()
        homeFragment = HomeFragment()
        fragments.add(homeFragment)
        fragments.add(ServiceFragment())
        fragments.add(CenterFragment())
        fragments.add(WaitFragment())
        fragments.add(MyFragment())
        // 初始化 ActivityResultLauncher
        registerResultLauncher()
    }

    override fun initListeners() {
    }

    override fun initViews() {
    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun isImmersive(): Boolean {
        return false
    }

    /**
     * Clears the scheme fields after super so a later replay cannot reuse the old target.
     */
    override fun onDestroy() {
        refreshAppIcon()
        LocationHelper.destroyLocation()

        // 释放资源
        releaseResources()

        super.onDestroy()
        resultLauncher?.unregister()
        schemeUrl=""
        schemeTitle=""
    }

    /**
     * Starts the home screen instead of finishing, so the task moves to the background.
     */
    override fun onBackPressed() {
        val main = Intent(Intent.ACTION_MAIN)
        main.addCategory(Intent.CATEGORY_HOME)
        startActivity(main)
    }

    private val updateUtils by lazy { UpdateUtils(mContext, supportFragmentManager) }
    private val analyzeHelper by lazy { AnalyzeHelper(this) }
    private var lastBackPressTime = 0L

    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Two back presses within 2000 ms finish the activity. Example: a press at t=0 shows the
     * toast, a press at t=1500 finishes, and a press at t=2500 would show the toast again and
     * reset the timer.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                // 提示用户再次按下返回键
                toastNormal("再按一次退出APP")
                lastBackPressTime = System.currentTimeMillis()
            } else {
                // 退出应用
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Shows a translucent overlay (alpha 220) on view_container with ThreeGuideProvider's content.
     * On dismiss it writes the key "guide_status" to KeyValueStore.
     */
    fun showGuide() {
        val builder = GuideBuilder()
        builder
            .setTargetView(view_container).setAlpha(220)
            .setOverlayTarget(true)
            .addComponent(ThreeGuideProvider(mContext))
            .setOnVisibilityChangedListener(object : GuideBuilder.OnVisibilityChangedListener {
                override fun onShown() {
                }

                override fun onDismiss() {
                    // 蒙版dismiss的时候会回调这里
                    KeyValueStore.putString("guide_status", "guide_status")
                }
            })
            .createGuide()
            .show(this@MainActivity)
    }

    /**
     * Builds the tab views and the selection callbacks. Because itemIsEquWidth is set, every tab
     * gets an equal share of the bar's width.
     */
    private fun initIndicator() {
        val tabInflater = layoutInflater
        indicator.itemIsEquWidth = true
        indicator.drawIndicator = false

        for (i in tabIconFiles.indices) {
            // The center tab uses its own layout with no tab_main_tv or tab_main_iv. That is why
            // every recolor step below skips index 2.
            if (i==2){
                val tabView = tabInflater.inflate(R.layout.layout_main_tab_center, null)
                indicator.addView(tabView)
            }else{
                // 使用自定义tab布局
                indicator.addView(createTabView(i))

            }
        }


        // Text color handling is disabled, so the callbacks below set each tab's colors and icons
        // themselves.
        indicator.configTabLayoutConfig {
            tabEnableTextColor = false
            onSelectIndexChange = { fromIndex, selectList, reselect, fromUser ->
                // 这里处理 tab 选择后的切换
                // 可以在这里控制 ViewPager2 的切换
                if (fromUser && !reselect) {
                    // Single selection is assumed, so the first entry is the new tab.
                    val index = selectList.first()
                    // Index 2 leaves the pager where it is. Its action, opening the map page,
                    // happens in onSelectItemView.
                    if (index!=2){
                        vp.setCurrentItem(index, false)
                    }

                    // 获取未选中的 tab
                    val fromView = indicator[fromIndex]
                    if (fromIndex!=2){
                        val tvTitle = fromView.findViewById<TextView>(R.id.tab_main_tv)
                        tvTitle.setTextColor(getColor(R.color.tab_text_un))
                        val ivIcon = fromView.findViewById<ImageView>(R.id.tab_main_iv)
                        ivIcon.setImageResource(iconsUnSelected[fromIndex])
                    }
                    // 获取选中的 tab
                    val itView = indicator[index]
                    if (index!=2) {
                        val tvTitle = itView.findViewById<TextView>(R.id.tab_main_tv)
                        tvTitle.setTextColor(getColor(R.color.theme_color))

                        val ivIcon = itView.findViewById<ImageView>(R.id.tab_main_iv)
                        ivIcon.setImageResource(iconsSelected[index])
                    }
                }
            }
            // Runs on every selection. It applies the home grayscale first, then logs analytics
            // for tabs 2 and 3. The returned Boolean goes back to the tab layout: true only for a
            // user tap on tab 3, false otherwise.
            onSelectItemView = { _, index, _, fromUser ->
                homeFragment.applyBottomBarGrayscale()
                when (index){
                    2->{
                        analyzeHelper.addAnalyze(AnalyzeType.SERVICE_MAP.value)
                    }
                    3->{
                        analyzeHelper.addAnalyze(AnalyzeType.SHOPPING.value)
                    }
                }
                if (fromUser && index==3) {
                    // checkShoppingMall is the innermost block passed to checkLogin and then
                    // checkRz.
                    checkLogin{
                        checkRz{
                            checkShoppingMall()
                        }
                    }
                    true
                }else if (index==2 && fromUser){
                    openMapPage()
                    false
                }else {
                    false
                }
            }
        }
    }

    /**
     * Opens the map as an in-app web page with an empty id and title.
     */
    private fun openMapPage(){
        NewsDetailActivity.launch(
            mContext,
            id = "",
            title = "",
            url = PageUrls.mapUrl
        )
    }
    /**
     * Inflates the standard tab layout with the unselected icon. Tab 0 starts in the selected
     * colors to match the pager's first page.
     */
    private fun createTabView(index: Int): View {
        val tabInflater = layoutInflater
        val tabView = tabInflater.inflate(R.layout.layout_main_tab, null)
        val tvTitle = tabView.findViewById<TextView>(R.id.tab_main_tv)
        tvTitle.text = tabTitles[index]

        // 设置未选中状态的图标
        val ivIcon = tabView.findViewById<ImageView>(R.id.tab_main_iv)
        ivIcon.setImageResource(iconsUnSelected[index])

        // 如果是第一个 tab，设置选中状态的颜色和图标
        if (index == 0) {
            ivIcon.setImageResource(iconsSelected[index])
            tvTitle.setTextColor(getColor(R.color.theme_color))
        }

        return tabView
    }

    // 处理普通跳转
    private fun handlePushIntent() {
                try {
                    // Expects push_data to be JSON whose "extrasKey" holds a second JSON string.
                    // Example: {"extrasKey":"{\"type\":\"1\",\"title\":\"T\",\"url\":\"U\"}"}
                    // opens U titled T. Any other type does nothing, and malformed JSON is caught
                    // below.
                    val getData: String? = intent.getStringExtra("push_data")
                    if (!getData.isNullOrEmpty()){
                        val extras = JSONObject(getData)
                        val extrasKey = extras.optString("extrasKey")
                        if (extrasKey.isEmpty()) return
                        val extraData = JSONObject(extrasKey)
                        val type = extraData.optString("type")
                        val title = extraData.optString("title")
                        val url = extraData.optString("url")
                        println("main type ->$type")
                        if (type=="1"){
                            NewsDetailActivity.launch(
                                this@MainActivity,
                                id = "",
                                title = title,
                                url = url
                            )
                            // Turns off the transition animation for the page opened from the
                            // push.
                            overridePendingTransition(0,0)
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
    }


    // 初始化 ActivityResultLauncher
    private fun registerResultLauncher() {
        // Every screen started through launchIntent reports back here. That is how the stored deep
        // link is retried.
        resultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                handleActivityResult(it)
            }
    }

    private fun handleActivityResult(result: ActivityResult?) {
        // A null result or any code other than RESULT_OK leaves the user where they are.
        if (result?.resultCode == Activity.RESULT_OK) {
            routeScheme(schemeUrl, schemeTitle, loginFlag)
        }
    }

    private fun launchIntent(intent: Intent) {
        // Does nothing if the launcher has not been registered yet.
        resultLauncher?.launch(intent)
    }

    // 打开新闻详情页面
    private fun openNewsDetailPage(title: String, url: String) {
        NewsDetailActivity.launch(
            mContext,
            id = "",
            title = title,
            url = url
        )
    }

    // 根据登录标志路由跳转
    private fun routeScheme(url: String, title: String, loginFlag: Int) {
        // Flag 1 requires login, flag 2 requires login and a membership record, and any other
        // value opens directly. Example: login_flag=2 with a logged-in user who has no memberInfo
        // shows the certification prompt.
        when (loginFlag) {
            1 -> checkIsLogin(title, url)
            2 -> checkIsLogin(title, url, true)
            else -> openNewsDetailPage(title, url)
        }
    }

    // 打开页面或跳转登录
    private fun checkIsLogin(title: String, url: String, needVerify: Boolean = false) {
        // A logged-out user is sent to LoginActivity through the result launcher. On RESULT_OK the
        // stored scheme fields are routed again, not these arguments.
        if (App.getInstance().getCurrentUser() == null) {
            showConfirmPopup("", "您还没有登录", "") {
                val intent = Intent(mContext, LoginActivity::class.java)
                intent.putExtra("needCallback", true)
                launchIntent(intent)
            }
        } else if (needVerify) {
            checkIsVip(title, url)
        } else {
            openNewsDetailPage(title, url)
        }
    }

    // 打开页面或去认证
    private fun checkIsVip(title: String, url: String) {
        // With no current user this does nothing.
        val userInfo = App.getInstance().getCurrentUser()
        if (userInfo != null) {
            if (userInfo.memberInfo != null) {
                openNewsDetailPage(title, url)
            } else {
                showConfirmPopup("", "您尚未认证会员,请前往认证!", "") {
                    // Builds the certification intent by hand so it can go through launchIntent
                    // and return a result.
                    val intent = Intent(mContext, NewsDetailActivity::class.java)
                    intent.putExtra("news_title", "")
                    intent.putExtra("news_url", PageUrls.memberCertificationUrl)
                    intent.putExtra("needCallback", true)
                    launchIntent(intent)
                }
            }
        }
    }

    /**
     * 获取商城code
     */
    private fun getAppShopCode(): Job =
        launch(CoroutineErrorHandler {
            openShoppingPage("")
        }){
            // The network call runs on ioDispatcher. The page opens back on the launch context.
            val result = withContext(ioDispatcher) {
                RetrofitClient
                    .createService(ApiService::class.java)
                    .getAppShopCode()
            }
            val data = result.data
            if (data!=null){
                openShoppingPage(data)
            }
        }

    // 打开购物页面
    private fun openShoppingPage(code: String) {
        // isCloseBeta chooses between the test and production templates.
        val shoppingUrl = if (BaseApplication.baseApp.isCloseBeta) {
            // 测试环境
            "https://service.mall.example/test/index.php/wap?from=out&code={1}"
        }else{
            // 正式环境
            "https://service.mall.example/index.php/wap?from=out&code={1}"
        }
        // 获取UserInfo 中的token来替换 {0}
        val userInfo = App.getInstance().getCurrentUser()
        // The template goes through App.host, then {0} becomes the token and {1} the code. With no
        // user, the token text is "null". Example: code "abc" gives ...code=abc.
        val url = App.getInstance().host(shoppingUrl).replace("{0}",userInfo?.token.toString()).replace("{1}",code)

        ShoppingActivity.start(mContext, url)
    }


    /**
     * 获取用户信息
     */
    private fun getUserInfo(): Job =
        launch(CoroutineErrorHandler {
        }) {
            // The empty error handler drops any failure silently. On success the stored token is
            // copied onto the fetched user before it is saved, so the current session token is
            // kept.
            val result = withContext(ioDispatcher) {
                RetrofitClient
                    .createService(ApiService::class.java)
                    .getAppUser()
            }
            val data = result.data
            if (data!=null){
                data.token=App.getInstance().getToken()
                App.getInstance().setUserInfo(data)
            }
        }

    /**
     * Downloads the APK only once the permissions wrapper grants access. Denial and
     * never-ask-again each end in a toast.
     */
    private fun downLoadApk(url: String) {
        withPermissionsCheck(
            onShowRationale = ::proceedPermission,
            onPermissionDenied = ::downLoadApkDenied,
            // 拒绝并不再询问
            onNeverAskAgain = ::downLoadApkAskAgain
        ) {
            updateUtils.downloadApk(
                this,
                url
            )
        }
    }

    /**
     * Shows the same toast as a plain denial.
     */
    private fun downLoadApkAskAgain() {
        toastError("没有文件读写权限!")
    }

    private fun downLoadApkDenied() {
        toastError("没有文件读写权限!")
    }

    // 解析scheme跳转
    private fun handleSchemeIntent(intent: Intent) {
        // Reads the jump_url (URL-decoded), title and login_flag query parameters. Any exception,
        // such as a bad URL, is caught and the link is dropped.
        try {
            val data = intent.data
            if (data != null) {
                LogUtils.logObject("schemeData->$data")
                val url = data.getQueryParameter("jump_url")?.let { URLDecoder.decode(it) }
                // A link from another app opens only pages of the app's own front end.
                if (url != null && Uri.parse(url).run { "$scheme://$authority" } != App.getInstance().getFrontUrl()) return
                val title = data.getQueryParameter("title") ?: ""
                // A non-numeric login_flag throws NumberFormatException. The outer catch then
                // drops the whole link.
                val loginFlag = data.getQueryParameter("login_flag")?.toInt() ?: -1
                // Stored before routing so a login or certification result can replay the same
                // target.
                schemeTitle = title
                schemeUrl = url ?: ""
                this.loginFlag = loginFlag
                LogUtils.logObject("schemeData->${data.getQueryParameter("jump_url")}")
                LogUtils.logObject("schemeData->${data.getQueryParameter("title")}")
                LogUtils.logObject("schemeData->${data.getQueryParameter("login_flag")}")
                routeScheme(url ?: "", title, loginFlag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 检查逛街入口
     */
    private fun checkShoppingMall() {
        // Shows a loading dialog, then asks the mall check endpoint which shopping entry to use.
        // OkHttp calls back on a worker thread, so all UI work is posted with runOnUiThread.
        showLoadingDialog()
        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(App.getInstance().host("http://service.mall.example/mall/check"))
            .build()
        okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                // 请求失败
                runOnUiThread {
                    dismissLoadingDialog()
                    loadShopCode()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // 请求成功
                //okhttp 优先使用body.string() 将 Response的body转换为字符串
                val body = response.body()?.string()
                LogUtils.logObject("string+"+body)
                runOnUiThread {
                    // 请求成功，更新UI
                    dismissLoadingDialog()
                    if (!response.isSuccessful){
                        loadShopCode()
                        return@runOnUiThread
                    }
                    try {
                        if (body.isNullOrEmpty()){
                            loadShopCode()
                        }else{
                            val check = com.google.gson.Gson().fromJson(body, ShoppingMallCheckModel::class.java)
                            // Any failure, empty body, non-2xx status or parse error falls back to
                            // loadShopCode. A hotNumKey of 100 or more always takes the code path.
                            if (check.hotNumKey>=100){
                                loadShopCode()
                            }else{
                                //生成1~100的随机数
                                val myNumber = (Math.random() * 100).toInt()+1
                                // myNumber is in the range 1 to 100. Example: with hotNumKey 30,
                                // the numbers 1 to 29 (29%) load the shop code, and 30 to 100 open
                                // hotUrlKey.
                                if (myNumber<check.hotNumKey){
                                    loadShopCode()
                                }else{
                                    ShoppingActivity.start(mContext, check.hotUrlKey)
                                }
                            }
                        }
                    }catch (e: Exception){
                        e.printStackTrace()
                        loadShopCode()
                    }

                }
            }
        })
    }

    /**
     * Starts the coroutine and ignores the returned Job.
     */
    private fun loadShopCode() {
        getAppShopCode()
    }

    private fun showBottomBar() { indicator.visibility = View.VISIBLE }

    private fun hideBottomBar() { indicator.visibility = View.GONE }

    /**
     * Empties the fragment list that the pager adapter was built from.
     */
    private fun releaseResources() { fragments.clear() }

    /**
     * GONE removes the bar's layout space, and VISIBLE restores it.
     */
    fun setBottomBarVisible(visible: Boolean) {
        if (visible) {
            showBottomBar()
        } else {
            hideBottomBar()
        }
    }

    /**
     * A saturation of 1 is the identity matrix, so the hardware layer draws mainBottomLayout in
     * its normal colors.
     */
    private fun restoreBottomBarColor() {
        // 恢复底部按钮颜色
        val mPaint = Paint()
        val hsl = ColorMatrix()
        hsl.setSaturation(1f)
        // 创建颜色过滤器，用于控制图像颜色
        val filter = ColorMatrixColorFilter(hsl)
        mPaint.colorFilter = filter
        val bottomBarLayout = findViewById<LinearLayout>(R.id.mainBottomLayout)
        bottomBarLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, mPaint)
    }

    // 控制底部按钮灰度
    fun setBottomBarGrayscale(isGray: Boolean) {
        // Gray is allowed only while tab 0 is selected. On any other tab the colors are always
        // restored.
        if (indicator.currentItemIndex== 0 ){
            if (isGray) {
                val mPaint = Paint()
                //色彩饱和度调整
                val hsl = ColorMatrix()
                //将饱和度降低为0，即全灰色
                hsl.setSaturation(0f)
                // 创建颜色过滤器，用于控制图像颜色
                val filter = ColorMatrixColorFilter(hsl)
                // 应用颜色过滤器到底部按钮视图
                mPaint.colorFilter = filter
                // 应用到底部按钮视图的父布局
                val bottomBarLayout = findViewById<LinearLayout>(R.id.mainBottomLayout)
                // The paint's color filter on the hardware layer grays the whole bar. The call is
                // skipped if mainBottomLayout is missing.
                bottomBarLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, mPaint)
            }else{
                restoreBottomBarColor()
            }
        }else{
            restoreBottomBarColor()
        }
    }
}
