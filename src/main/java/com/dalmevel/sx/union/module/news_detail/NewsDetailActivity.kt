/*
 * Shows a web page in an embedded AgentWeb browser and connects it to native phone features.
 * Intent extras supply the title, URL and progress colour, and buildUrl fills URL placeholders
 * before the first load. Page scripts call the activity through the H5Interface object registered
 * as "sxUnionObject". Native results go back through the page's "navtiveCallback" function with a
 * numeric code: 14 for payment, 19 from runJsCallbackOnUi and 21 for step counts. Requests from
 * the page for files, geolocation, camera and microphone are kept in fields until a runtime
 * permission check or a picker result answers them.
 */
package com.dalmevel.sx.union.module.news_detail

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.view.View
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import cn.bertsir.zbar.QrConfig
import cn.bertsir.zbar.QrManager
import com.custom.baselib.codec.Base64ImageHelper
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.AgentWebSettings
import com.dalmevel.sx.union.common.GlideImageEngine
import com.dalmevel.sx.union.common.LocationHelper
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.TitleBarHelper
import com.dalmevel.sx.union.model.PushMiddleModel
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.ShowVipInfoActivity
import com.dalmevel.sx.union.utils.ComponentLauncher
import com.dalmevel.sx.union.utils.FileUtils
import com.dalmevel.sx.union.utils.PermissionUtils
import com.dalmevel.sx.union.utils.StepCounter
import com.dalmevel.sx.union.weight.ChoosePhotoCenterPop
import com.google.gson.Gson
import com.just.agentweb.AgentWeb
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.unionpay.UPPayAssistEx
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import permissions.dispatcher.ktx.withPermissionsCheck
import java.io.File
import java.io.InputStream
import java.net.URLDecoder

class NewsDetailActivity : BaseActivityImpl() {

    /**
     * Reset to false each time the page opens a file chooser. While it is false, cancelling the
     * camera, the gallery or the choice popup answers the pending chooser with null through
     * clearFileCallback.
     */
    var fileChosen: Boolean = false

    var agentWeb: AgentWeb? = null

    /**
     * Read from the "needCallback" extra, which launch never writes, so it is false for pages
     * opened through launch. When true, finishPage reports RESULT_OK to the caller.
     */
    private var needCallback: Boolean = false

    /**
     * Created only after the activity-recognition permission is granted. It is replaced on each
     * request and paused and resumed with the activity.
     */
    private var stepCounter: StepCounter? = null

    /**
     * Sends each step reading to the page as navtiveCallback("21", count). The type argument is
     * only logged.
     */
    private var stepListener = StepCounter.StepCallback { number, type ->
        LogUtils.logWithTag("number", number)
        LogUtils.logWithTag("type", type)
        agentWeb
            ?.jsAccessEntrace
            ?.quickCallJs("navtiveCallback", "21", number.toString())
    }

    companion object {
        /**
         * Packs the arguments into the extras that readIntentExtras reads back, so the key strings
         * in both places must match. A progressColor of -1 means "use the default red".
         */
        fun launch(
            context: Context,
            id: String?,
            title: String?,
            url: String?,
            showTitle: Boolean = true,
            @ColorInt progressColor: Int = -1
        ) {
            if (url!!.contains("")) {
                ShoppingActivity.start(context, url)
                return
            }
            LogUtils.logObject("$url")
            val intent =
                Intent(
                    context,
                    NewsDetailActivity::class.java
                )
            intent.putExtra("news_id", id)
            intent.putExtra("news_title", title)
            intent.putExtra("news_url", url)
            intent.putExtra("is_show_title", showTitle)
            intent.putExtra("web_pb_color", progressColor)
            context.startActivity(intent)
        }
    }

    /**
     * The page's pending file-chooser callback. It waits here until a picker result delivers files
     * or clearFileCallback answers it with null.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var geoCallback: GeolocationPermissions.Callback? = null
    private var permissionRequest: PermissionRequest? = null
    var photoPop: ChoosePhotoCenterPop? = null
    /**
     * The camera and gallery request codes are passed to PictureSelector's forResult and compared
     * again in onActivityResult to spot a cancelled pick.
     */
    private val cameraRequestCode = 2000
    private val galleryRequestCode = 2001

    private var newsTitle: String = ""
    private var newsUrl: String = ""
    private var showTitle = true

    private var progressColor = -1

    override fun readIntentExtras() {
        if (null != intent) {
            intent.getStringExtra("news_id")
            this.newsTitle = intent.getStringExtra("news_title") ?: ""
            this.newsUrl = intent.getStringExtra("news_url") ?: ""
            this.showTitle = intent.getBooleanExtra("is_show_title", true)
            // The missing-extra default and the -1 sentinel both end up as red. launch always
            // writes the extra, and its default of -1 is then caught by the check below.
            this.progressColor =
                intent.getIntExtra("web_pb_color", ContextCompat.getColor(this, R.color.red_color))
            if (-1 == this.progressColor) {
                this.progressColor = ContextCompat.getColor(this, R.color.red_color)
            }
            this.needCallback = intent.getBooleanExtra("needCallback", false)
        }
    }

    @SuppressLint("")
    override fun init() {
        setTopCardVisible(false)

        if (showTitle) {
            // Titles longer than 8 characters show their first 8 plus "..". A 12-character title
            // shows as 8 characters followed by "..", while a title of 8 or fewer is shown whole.
            // onReceivedTitle and setTitle use the same rule.
            if (newsTitle.length > 8) {
                findViewById<TextView>(R.id.news_detail_title).text =
                    "${newsTitle.substring(0, 8)}.."
            } else {
                findViewById<TextView>(R.id.news_detail_title).text = newsTitle
            }
        } else {
            findViewById<CardView>(R.id.news_detail_top_cd).visibility = View.GONE
        }
        TitleBarHelper(this)

        // The page must call the bridge by the name "sxUnionObject". DISALLOW stops links from
        // opening other pages without asking, and go() loads the URL after buildUrl has filled its
        // placeholders.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                findViewById<FrameLayout>(R.id.fl_container), //传入AgentWeb的父控件。
                FrameLayout.LayoutParams(-1, -1)
            ) //传入AgentWeb 的父控件的布局参数。
            .useDefaultIndicator(progressColor, 2)
            .setAgentWebWebSettings(AgentWebSettings())
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setMainFrameErrorView(R.layout.layout_custom_error, R.id.error_tv)
            .addJavascriptInterface("sxUnionObject", H5Interface())
            .setWebChromeClient(NewsWebChromeClient())
            .setWebViewClient(NewsWebViewClient())
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready().go(this.buildUrl())


        // Every download the page starts is handed to openExternalUrl as an ACTION_VIEW intent. It
        // is not saved by this activity.
        agentWeb?.webCreator?.webView?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                openExternalUrl(url!!)
            }
        })

        val closeView = findViewById<ImageView>(R.id.news_detail_close)
        closeView.setOnClickListener(CloseClickListener(closeView, 800L, this))

        val backView = findViewById<ImageView>(R.id.news_detail_back)
        backView.setOnClickListener(BackClickListener(backView, 800L, this))

        // Posts a PushMiddleModel on the default EventBus each time this screen is set up.
        org.greenrobot.eventbus.EventBus.getDefault().post(PushMiddleModel())
        initListener()
    }

    /**
     * Installs the long-press handler. It must run after the WebView exists, because a null
     * WebView skips the setup without any error.
     */
    private fun initListener() {
        val webView = this.agentWeb?.webCreator?.webView
        webView?.setOnLongClickListener { view ->
            val hitTestResult = webView.hitTestResult
            LogUtils.logObject("hitTestResult:" + webView.hitTestResult.type)
            LogUtils.logObject("hitTestResult:" + webView.hitTestResult.extra)
            // Only image hits are consumed: returning true blocks the WebView's own long-press
            // handling. Other long-presses return false, so they keep their default behaviour. For
            // image hit types the extra holds the image URL, and that URL is passed to the menu
            // handler with the chosen position.
            if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val extra = hitTestResult.extra
                if (extra != null) {
                    this.showListPopup(R.array.wb_pic_select, { position, text -> onImageMenuItemClick(position, text, extra) }).show()
                }
                true
            } else {
                false
            }
        }
    }

    override fun getContentLayoutId(): Int {
        return R.layout.layout_news_detail
    }

    override fun initData() {
    }

    /**
     * Replaces {0} with the user's token, {1} with a new UUID and {2} with the user's uid. For
     * example "…?t={0}&u={2}" with token "abc" and uid "7" becomes "…?t=abc&u=7". With no current
     * user, the string template puts the text "null" in place of the token and uid. The result is
     * written back into newsUrl.
     */
    private fun buildUrl(): String {
        if (newsUrl.contains("{0}")) {
            newsUrl = newsUrl.replace("{0}", "${App.getInstance().getCurrentUser()?.token}")
        }
        if (newsUrl.contains("{1}")) {
            newsUrl = newsUrl.replace("{1}", "${UiUtils.generateUuid()}")
        }
        if (newsUrl.contains("{2}")) {
            newsUrl = newsUrl.replace("{2}", "${App.getInstance().getCurrentUser()?.uid}")
        }
        LogUtils.logObject("" + newsUrl)
        return newsUrl
    }

    // 支付
    private var payReturnUrl: String = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        LogUtils.logObject("requestCode" + requestCode + ",resultCode:" + resultCode)
        // Handles a cancelled camera or gallery pick. It closes the choice popup if it is still
        // showing, and releases the page's file chooser unless a file was already chosen.
        if (resultCode == RESULT_CANCELED && (cameraRequestCode == requestCode || galleryRequestCode == requestCode)) {
            if (null != photoPop && photoPop!!.isShow) {
                photoPop!!.dismiss()
            }

            if (!fileChosen) {
                clearFileCallback()
            }
        }
        // Reads the UnionPay result from any returning intent that carries a "pay_result" extra,
        // whatever its request code.
        if (intent != null) {
            val payResult = intent.extras?.getString("pay_result")
            if (payResult != null) {
                when (payResult) {
                    "success" -> {
                        toastNormal("")
                        showLoadingDialog()
                        Handler().postDelayed({
                            dismissLoadingDialog()
                            agentWeb?.urlLoader?.loadUrl(payReturnUrl)
                        }, 4000)
                        agentWeb?.jsAccessEntrace?.quickCallJs("navtiveCallback", "14", "true")
                    }

                    "fail" -> {
                        toastNormal("")
                        agentWeb?.jsAccessEntrace?.quickCallJs("navtiveCallback", "14", "false")
                    }

                    "cancel" -> {
                        toastNormal("你已取消了本次订单的支付")
                    }
                }
            }
        }
    }

    /**
     * On grant, answers the stored web geolocation prompt with allow=true and retain=true, so the
     * WebView remembers the grant for that origin. The rationale step proceeds straight away
     * without showing any explanation.
     */
    private fun requestLocationPermission() {
        withPermissionsCheck(Manifest.permission.ACCESS_FINE_LOCATION,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showLocationDenied,
            onNeverAskAgain = ::showLocationDenied
        ) {
            if (geoCallback != null) {
                geoCallback!!.invoke(geoOrigin, true, true)
            }
        }
    }

    /**
     * Starts native location through LocationHelper. This is separate from the web geolocation
     * prompt, and the result goes to LocationResultListener.
     */
    fun doStartLocation() {
        withPermissionsCheck(Manifest.permission.ACCESS_FINE_LOCATION,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showLocationDenied,
            onNeverAskAgain = ::showLocationDenied
        ) {
            toastNormal("")
            LocationHelper.setLocationCallback(LocationResultListener(this))
            LocationHelper.startLocation()
        }
    }

    /**
     * Both location paths call this on denial. geoCallback stays set after a prompt, so any denial
     * answers the most recently stored web prompt with allow=false and retain=false.
     */
    fun showLocationDenied() {
        toastNormal("没有定位权限")
        geoCallback?.invoke(geoOrigin, false, false)
    }

    /**
     * Filled together with geoCallback in onGeolocationPermissionsShowPrompt. It is the origin
     * passed back when the prompt is answered.
     */
    private var geoOrigin: String = ""

    fun requestStepPermission() {
        withPermissionsCheck(Manifest.permission.ACTIVITY_RECOGNITION,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showActivityRecognitionDenied,
            onNeverAskAgain = ::showActivityRecognitionDenied
        ) {
            // The previous counter is paused before it is replaced, so repeated requests from the
            // page leave only the newest counter running.
            this.stepCounter?.pause()
            this.stepCounter = StepCounter(mContext, stepListener)
            this.stepCounter?.start()
        }
    }

    fun showActivityRecognitionDenied() {
        toastNormal("没有开启健康运动权限")
    }

    private inner class NewsWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val showUrl = URLDecoder.decode(request.url.toString())
            LogUtils.logObject("shouldOverrideUrlLoading WebResourceRequest showUrl$showUrl")
            LogUtils.logObject("" + (-1 != showUrl.indexOf("")))
            return if (showUrl.contains("weixin://")) {
                openExternalUrl(showUrl)
                true
            } else if (-1 != showUrl.indexOf("")) {
                ShoppingActivity.start(mContext, showUrl)
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        /**
         * Unlike the request overload, this one hands the decoded URL to super rather than the
         * original.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            val showUrl = URLDecoder.decode(url)
            LogUtils.logObject("shouldOverrideUrlLoading showUrl$showUrl")
            return if (showUrl.contains("weixin://")) {
                openExternalUrl(showUrl)
                true
            } else if (-1 != showUrl.indexOf("")) {
                ShoppingActivity.start(mContext, showUrl)
                true
            } else {
                super.shouldOverrideUrlLoading(view, showUrl)
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Invalid certificates are rejected
            handler?.cancel()
        }
    }

    private inner class NewsWebChromeClient : WebChromeClient() {
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            // The callback and origin are kept so that requestLocationPermission, or a later
            // denial, can answer the page once the runtime check finishes.
            super.onGeolocationPermissionsShowPrompt(origin, callback)
            geoCallback = callback
            geoOrigin = origin!!
            requestLocationPermission()
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?
        ): Boolean {
            this@NewsDetailActivity.filePathCallback = filePathCallback
            fileChosen = false

            var type: String? = null
            if (fileChooserParams != null && fileChooserParams.acceptTypes != null) {
                type = fileChooserParams.acceptTypes[0]
            }

            if (fileChooserParams != null && fileChooserParams.acceptTypes != null) {
                for (str in fileChooserParams.acceptTypes) {
                    LogUtils.logObject("onShowFileChooser fileChooserParams:${str}")
                }
            }
            LogUtils.logObject("onShowFileChooser type:" + type)
            if ("video/*" == type) {
                openCamera(PictureMimeType.ofVideo())
            } else if ("image/*" == type) {
                openCamera(PictureMimeType.ofImage())
            } else {
                showPhotoChooser()
            }
            return true
        }

        /**
         * Titles the page reports replace the one from the intent, using the same 8-character cut.
         */
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            title?.let {
                if (title.length > 8) {
                    findViewById<TextView>(R.id.news_detail_title).text =
                        "${title.substring(0, 8)}.."
                } else {
                    findViewById<TextView>(R.id.news_detail_title).text = title
                }
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            handlePermissionRequest(request)
        }

    }

    /**
     * Stores the request, then runs a runtime check for each audio or video resource in it. A
     * request for both starts two checks, and each grant grants the whole resource list. Other
     * resource types start no check. A denied check leaves the request unanswered.
     */
    fun handlePermissionRequest(request: PermissionRequest?) {
        permissionRequest = request
        val resources = request!!.resources
        if (resources != null) {
            val size = resources.size
            for (i in 0 until size) {
                val permission = resources[i]
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE == permission) {
                    requestAudioPermission()
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE == permission) {
                    requestVideoPermission()
                }
            }
        }
    }

    private fun requestAudioPermission() {
        withPermissionsCheck(Manifest.permission.RECORD_AUDIO,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showStorageDeniedMessage,
            onNeverAskAgain = ::showStorageDeniedMessage
        ) {
            grantPermissionRequest()
        }
    }

    fun showStorageDeniedMessage() {
        toastNormal("没有文件读写权限")
    }

    private fun requestVideoPermission() {
        withPermissionsCheck(Manifest.permission.CAMERA,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showCameraDenied,
            onNeverAskAgain = ::showCameraDenied
        ) {
            grantPermissionRequest()
        }
    }

    /**
     * Can be called from any thread. The JS call is posted to the UI thread and sends code 19 with
     * the given text.
     */
    fun runJsCallbackOnUi(text: String) {
        runOnUiThread {
            agentWeb
                ?.jsAccessEntrace // 调用 JS 方法
                ?.quickCallJs("navtiveCallback", "19", text)
        }
    }

    /**
     * Opens the PictureSelector camera for the given media type. Photos are cropped 1:1 under a
     * circular dim layer, compressed and saved as PNG. Video recording is capped at 10*60 = 600
     * seconds. The result goes to CameraResultListener under cameraRequestCode.
     */
    private fun openCamera(ofType: Int) {
        withPermissionsCheck(*PermissionUtils.CAMERA_PERMISSIONS,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showCameraDenied,
            onNeverAskAgain = ::showCameraDenied
        ) {
            PictureSelector.create(this)
                .openCamera(ofType)
                .loadImageEngine(GlideImageEngine.getInstance())
                .enableCrop(true)
                .compress(true)// 是否压缩 true or false
                .showCropGrid(false)
                .circleDimmedLayer(true)
                .imageFormat(".png")
                .withAspectRatio(1, 1)
                .recordVideoSecond(10 * 60)
                .forResult(cameraRequestCode, CameraResultListener(this))
        }
    }

    fun showCameraDenied() {
        toastNormal("没有相机权限!")
    }

    /**
     * Opens the gallery for any media type with exactly one item allowed, since the minimum and
     * maximum are both 1. It shows 4 columns with preview and compresses the result, which goes to
     * ChoosePhotoResultListener under galleryRequestCode.
     */
    private fun choosePhoto() {
        withPermissionsCheck(*PermissionUtils.STORAGE_PERMISSIONS,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showStorageDeniedPrompt,
            onNeverAskAgain = ::showStorageDeniedPrompt
        ) {
            PictureSelector.create(this).openGallery(PictureMimeType.ofAll())
                .loadImageEngine(GlideImageEngine.getInstance())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .previewImage(true)
                .imageFormat(".png")
                .compress(true)
                .forResult(galleryRequestCode, ChoosePhotoResultListener(this))
        }
    }

    fun showStorageDeniedPrompt() {
        toastNormal("没有文件读写权限!")
    }

    /**
     * Opens a single-shot QR scanner limited to the centre area, with torch and album options. The
     * scan result goes to scanResultCallback().
     */
    private fun openScanner() {
        withPermissionsCheck(*PermissionUtils.CAMERA_PERMISSIONS,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showCameraDenied,
            onNeverAskAgain = ::showCameraDenied
        ) {
            val config = QrConfig.Builder()
                .setDesText(resources.getString(R.string.scan_hint_text)).setShowDes(true)
                .setShowLight(true)
                .setShowAlbum(true)
                .setNeedCrop(false)
                .setIsOnlyCenter(true)
                .setCornerColor(ContextCompat.getColor(mContext, R.color.theme_color))
                .setLineColor(ContextCompat.getColor(mContext, R.color.theme_color))
                .setLooperScan(false)
                .create()

            QrManager.getInstance().init(config).startScan(this, scanResultCallback())
        }
    }

    /**
     * The popup is cast back to ChoosePhotoCenterPop so cancel and select handlers can be
     * attached. Cancelling releases the page's chooser unless a file has already been chosen.
     */
    private fun showPhotoChooser() {
        val popupView: BasePopupView = XPopup.Builder(mContext).asCustom(
            ChoosePhotoCenterPop(mContext)
        ).show()
        this.photoPop = popupView as ChoosePhotoCenterPop
        photoPop?.setCancelInvoke {
            if (!fileChosen) {
                clearFileCallback()
            }
        }
        photoPop?.setSelectInvoke { handleChoice(it) }
    }

    /**
     * 0 takes a photo and 1 opens the gallery. Any other index does nothing and leaves
     * filePathCallback pending.
     */
    private fun handleChoice(type: Int) {
        if (type == 0) {
            this@NewsDetailActivity.openCamera(PictureMimeType.ofImage())
        } else if (type == 1) {
            this@NewsDetailActivity.choosePhoto()
        }
    }

    /**
     * Grants every resource the stored request asked for, not only the one whose permission just
     * passed.
     */
    private fun grantPermissionRequest() {
        permissionRequest?.grant(permissionRequest!!.resources)
    }

    /**
     * Methods here are called from page JavaScript on the WebView's bridge thread, not the UI
     * thread. Methods that touch views or the WebView post their work with runOnUiThread.
     * finishPage, logout, updateUserInfo and doShare run directly on the calling thread.
     */
    inner class H5Interface {

        @JavascriptInterface
        fun getSystemStepCount() {
            this@NewsDetailActivity.runOnUiThread {
                this@NewsDetailActivity.requestStepPermission()
            }
        }

        @JavascriptInterface
        fun doRefresh() {
            this@NewsDetailActivity.runOnUiThread {
                this@NewsDetailActivity.agentWeb?.urlLoader?.reload()
            }
        }

        @JavascriptInterface
        fun finishPage() {
            // Only callers that set the needCallback extra receive RESULT_OK; others get the
            // default result.
            if (needCallback) {
                this@NewsDetailActivity.setResult(Activity.RESULT_OK)
            }
            this@NewsDetailActivity.finish()
        }

        @JavascriptInterface
        fun setTitle(title: String) {
            LogUtils.logObject("setTitle:${title}")
            this@NewsDetailActivity.runOnUiThread {
                if (title.length > 8) {
                    findViewById<TextView>(R.id.news_detail_title).text =
                        "${title.substring(0, 8)}.."
                } else {
                    findViewById<TextView>(R.id.news_detail_title).text = title
                }
            }
        }

        /**
         * Expects JSON like {"closeShow":true} to show the close button, or false to hide it. A
         * missing key or malformed JSON throws inside the try, the error is ignored, and the
         * button stays as it was.
         */
        @JavascriptInterface
        fun webViewConfig(content: String) {
            LogUtils.logObject("webViewConfig json:" + content)
            try {
                val closeShow = JSONObject(content).getBoolean("closeShow")
                this@NewsDetailActivity.runOnUiThread {
                    findViewById<ImageView>(R.id.news_detail_close).setVisibility(if (closeShow) View.VISIBLE else View.GONE)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Stores returnUrl for the success path in onActivityResult, then starts UnionPay with the
         * transaction number tn and mode. While the payment app is open, the WebView moves on to
         * nextUrl straight away.
         */
        @JavascriptInterface
        fun doUPPay(mode: String, tn: String, nextUrl: String, returnUrl: String) {
            LogUtils.logObject("doUPPay mode ${mode}")
            LogUtils.logObject("" + tn)
            LogUtils.logObject("doUPPay nextUrl ${nextUrl}")
            LogUtils.logObject("doUPPay returnUrl ${returnUrl}")
            this@NewsDetailActivity.runOnUiThread {
                this@NewsDetailActivity.payReturnUrl = returnUrl
                UPPayAssistEx.startPay(this@NewsDetailActivity, null, null, tn, mode)
                this@NewsDetailActivity.agentWeb?.urlLoader?.loadUrl(nextUrl)
            }
        }


        /**
         * Expects JSON such as {"controllerClass":"…"} and matches on substrings. Any name
         * containing "UnitCardVC" opens ShowVipInfoActivity, and one containing "QRActivity" opens
         * the scanner. Every other name is passed to ComponentLauncher.launch. Bad JSON or a
         * missing key is ignored silently.
         */
        @JavascriptInterface
        fun launchNative(content: String) {
            LogUtils.logObject("launchNative content:${content}")
            if (content.isNotEmpty()) {
                try {
                    content.let {
                        val obj = JSONObject(it)
                        val clazzName = obj.getString("controllerClass")
                        if (clazzName.contains("UnitCardVC")) {
                            this@NewsDetailActivity.openActivity(ShowVipInfoActivity::class.java)
                        } else if (clazzName.contains("QRActivity")) {
                            this@NewsDetailActivity.runOnUiThread { openScanner() }
                        } else {
                            ComponentLauncher.launch(this@NewsDetailActivity, clazzName)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * Passes the mini-program id, path and type to MyUtils on the UI thread.
         */
        @JavascriptInterface
        fun launchMiniProgram(appId: String, path: String, type: Int) {
            this@NewsDetailActivity.runOnUiThread {
                MyUtils.launchMiniProgram(
                    this@NewsDetailActivity.mContext,
                    appId,
                    path,
                    type
                )
            }
        }

        /**
         * Clears the stored user only. The current page is not reloaded.
         */
        @JavascriptInterface
        fun logout() {
            LogUtils.logObject("logout")
            App.getInstance().setUserInfo(null)
        }

        /**
         * Parses the page's JSON into UserInfo with Gson. If the parsed token is null or empty,
         * the token stored before the call is kept, so the page can update the profile without
         * resending it. A parse failure is logged and leaves the stored user unchanged.
         */
        @JavascriptInterface
        fun updateUserInfo(content: String) {
            LogUtils.logObject("updateUserInfo ${content}")
            try {
                val lastToken = App.getInstance().getToken()
                val userInfo: UserInfo = Gson().fromJson(content, UserInfo::class.java)
                if (userInfo.token.isNullOrEmpty()) {
                    userInfo.token = lastToken
                }
                App.getInstance().setUserInfo(userInfo)
            } catch (e: Exception) {
                LogUtils.logObject("exception")
            }
        }

        @JavascriptInterface
        fun startLocation() {
            this@NewsDetailActivity.runOnUiThread {
                this@NewsDetailActivity.doStartLocation()
            }
        }

        /**
         * Returns synchronously to the calling script, so the page receives the value directly
         * rather than through navtiveCallback.
         */
        @JavascriptInterface
        fun isLogin(): Boolean {
            LogUtils.logObject("isLogin ")
            return this@NewsDetailActivity.isLoggedIn()
        }

        /**
         * Hands out the stored token only while a user is logged in.
         */
        @JavascriptInterface
        fun getLoginToken(): String {
            LogUtils.logObject("getLoginToken ")
            return if (this@NewsDetailActivity.isLoggedIn()) {
                App.getInstance().getToken()
            } else {
                ""
            }
        }

        /**
         * Opens the share popup with the page's title, description, link and picture.
         * ShareResultCallback gets the outcome.
         */
        @JavascriptInterface
        fun doShare(shareTitle: String, shareDesc: String, shareUrl: String, sharePicUrl: String) {
            LogUtils.logObject("doShare shareTitle:${shareTitle}")
            LogUtils.logObject("doShare shareDesc:${shareDesc}")
            LogUtils.logObject("doShare shareUrl:${shareUrl}")
            LogUtils.logObject("doShare sharePicUrl:${sharePicUrl}")
            MyUtils.showSharePop(
                mContext,
                shareTitle,
                shareDesc,
                shareUrl,
                sharePicUrl, ShareResultCallback(this@NewsDetailActivity)
            )
        }
    }

    /**
     * Saves an image after the storage permission check. A "data:image/" URL is decoded on the
     * spot to a PNG named by the current time in milliseconds. Any other URL is fetched
     * asynchronously with OkHttp and handled by DownloadCallback. A pos of 1 also runs a media
     * scan on the saved file.
     */
    fun downloadFileToSdCard(url: String, pos: Int) {
        withPermissionsCheck(*PermissionUtils.STORAGE_PERMISSIONS,
            onShowRationale = { it.proceed() },
            onPermissionDenied = ::showStorageDeniedPrompt,
            onNeverAskAgain = ::showStorageDeniedPrompt
        ) {
            try {
                updateLoadingMessage("")

                showLoadingDialog()

                // The data-URL branch writes the file on the calling thread and posts only the
                // toast and gallery steps to the UI thread. return@withPermissionsCheck then skips
                // the network download.
                if (url.startsWith("data:image/")) {
                    val currentTimeMillis = System.currentTimeMillis().toString()
                    val image =
                        FileUtils.externalStorageDir(this) + "/" + currentTimeMillis + ".png"
                    val ret = Base64ImageHelper.saveBase64Image(url, image)

                    runOnUiThread {
                        if (ret) {
                            toastNormal("")
                            if (pos == 1) {
                                scanMediaFile(File(image))
                            }
                            FileUtils.insertToGallery(this, image, currentTimeMillis)
                            LogUtils.logObject("" + image)
                        } else {
                            toastNormal("")
                        }
                    }
                    dismissLoadingDialog()
                    return@withPermissionsCheck
                }

                // enqueue returns immediately, so the loading dialog stays up for the network
                // path. saveDownloadedImage dismisses it once the bytes are written.
                val client = OkHttpClient()
                client.newCall(Request.Builder().url(url).build())
                    .enqueue(DownloadCallback(this@NewsDetailActivity, pos))
            } catch (e: Exception) {
                dismissLoadingDialog()
                this@NewsDetailActivity.toastNormal("")
            }
        }
    }

    /**
     * Null tells the WebView the chooser was cancelled. Clearing the field afterwards means a
     * later cancel cannot answer the same callback a second time.
     */
    private fun clearFileCallback() {
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
    }

    /**
     * Copies the stream into a new PNG named by the current time in milliseconds, 1024 bytes at a
     * time. use() closes both streams even if a read or write throws. The dialog, toast, gallery
     * insert and optional scan are posted to the UI thread, so the copy itself can run on a
     * background thread.
     */
    fun saveDownloadedImage(input: InputStream, pos: Int) {
        val currentTimeMillis = System.currentTimeMillis().toString()
        val file =
            File(FileUtils.externalStorageDir(this) + "/" + currentTimeMillis + ".png")
        val parentFile = file.parentFile
        // mkdir creates only one missing directory level, and only when the parent is absent. The
        // output stream below creates the file itself either way.
        if (!parentFile.exists()) {
            parentFile.mkdir()
            file.createNewFile()
        }
        val bs = ByteArray(1024)
        file.outputStream().use { fos ->
            input.use { ins ->
                while (true) {
                    val bytesRead = ins.read(bs)
                    if (-1 == bytesRead) {
                        break
                    }
                    fos.write(bs, 0, bytesRead)
                }
            }
        }

        runOnUiThread {
            dismissLoadingDialog()
            toastNormal("")
            LogUtils.logObject("" + file.absolutePath)
            FileUtils.insertToGallery(this, file.absolutePath, currentTimeMillis)
            if (pos == 1) {
                scanMediaFile(file)
            }
        }
    }

    /**
     * Asks the system media scanner to index the file so gallery apps can see it.
     * EmptyMediaScannerClient receives the completion callbacks.
     */
    private fun scanMediaFile(file: File) {
        MediaScannerConnection.scanFile(
            mContext,
            arrayOf(file.absolutePath),
            arrayOf("image/jpeg", "image/png"),
            EmptyMediaScannerClient()
        )
    }

    override fun isTitleVisible(): Boolean {
        return true
    }

    /**
     * Back steps through the page's history first. The activity finishes only when the WebView has
     * no earlier page. If agentWeb was never created, back does nothing.
     */
    override fun onBackPressed() {
        if (null != agentWeb) {
            if (!agentWeb!!.back()) {
                finish()
            }
        }
    }

    /**
     * The WebView is torn down before the activity's own destroy.
     */
    override fun onDestroy() {
        this.agentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    /**
     * The WebView and the step counter pause and resume together, so step callbacks stop while the
     * screen is in the background.
     */
    override fun onPause() {
        this.agentWeb?.webLifeCycle?.onPause()
        stepCounter?.pause()
        super.onPause()
    }

    override fun onResume() {
        this.agentWeb?.webLifeCycle?.onResume()
        stepCounter?.resume()
        super.onResume()
    }

    private fun openExternalUrl(showUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(showUrl)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app here takes the link (WeChat not installed, say): the page stays as it is.
        }
    }
}
