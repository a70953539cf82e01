/*
 * Hosts a mall page in an AgentWeb WebView and turns payment requests from that page into native
 * payment calls. Requests arrive three ways: a navigation whose decoded URL holds "type=pay" and
 * "data=", a JsBridge message on the "pay" handler, or a direct call on the "sxUnionObject"
 * JavaScript interface. The first two go through handlePayJson, which picks H5Interface.doPay or
 * doUPPay by payType. pageUrl is set at each page start and decides whether getLoginToken hands
 * out the token, while pendingUrl is set by doUPPay and read in onActivityResult. agentWeb is
 * lateinit and assigned only in initAgentWeb from init, so the lifecycle, back and payment code
 * all rely on init having run first.
 */
package com.dalmevel.sx.union.module.news_detail

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.view.View
import android.widget.Checkable
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat

import com.custom.baselib.codec.LogUtils.logObject
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.CustomWebSettings
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.service.CustomerServiceHelper
import com.google.gson.Gson
import com.icbc.ndf.jft.PayNoActivity
import com.icbc.ndf.jft.contants.PayResultVO
import com.icbc.ndf.jft.utils.OrderResultCallBack
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.umeng.analytics.MobclickAgent
import com.umeng.umcrash.UMCrash
import com.unionpay.UPPayAssistEx

import kotlinx.android.synthetic.main.layout_shopping.*

import java.net.URLDecoder
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * Description: 商城
 */
class ShoppingActivity : BaseActivityImpl() {

    /**
     * 启动器
     */
    companion object Launcher {
        /**
         * The suffix starts with '&', so url should already carry a '?' query for appVersion to
         * parse as a parameter.
         */
        fun start(context: Context, url: String) {
            val intent = Intent(context, ShoppingActivity::class.java)
            intent.putExtra("url", "$url&appVersion=1.0.63")
            context.startActivity(intent)
        }
    }

    private val logTag = "ShoppingActivity"

    //AgentWeb
    private lateinit var agentWeb: AgentWeb
    /**
     * Handed to AgentWeb through setWebView, so JsBridge handlers registered on it serve the page
     * AgentWeb loads.
     */
    private lateinit var bridgeWebView: BridgeWebView

    /**
     * Registered under this name in initAgentWeb, again on every page start, and again when
     * progress reaches 100.
     */
    private val bridgeName = "pay"

    /** The page shown now, set as each page starts: only a page of the host that the mall opened on gets the token. */
    @Volatile
    private var pageUrl = ""

    private fun initAgentWeb() {
        // Must be assigned before the builder chain, because PayWebViewClient reads bridgeWebView
        // in its field initializer when it is constructed below.
        bridgeWebView = BridgeWebView(this)
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(
                        fl_container,
                        FrameLayout.LayoutParams(-1, -1)
                )
                .useDefaultIndicator(ContextCompat.getColor(mContext, R.color.theme_color), 2)
                .setAgentWebWebSettings(CustomWebSettings())
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setMainFrameErrorView(R.layout.layout_custom_error, R.id.error_tv)
                .setWebChromeClient(ShoppingChromeClient())
                .setWebViewClient(PayWebViewClient())
                .addJavascriptInterface("sxUnionObject", H5Interface())
                .setWebView(bridgeWebView)
                .createAgentWeb()
                .ready()
                .go(intent.getStringExtra("url") ?: "")
        logObject("展示的url" + intent.getStringExtra("url"))
        bridgeWebView.registerHandler(bridgeName, JsBridgeHandler())
        // The launch URL is split into 200-character pieces, so a long URL reaches analytics as
        // several attributes instead of one.
        MobclickAgent.onEventObject(this, "startShoppingActivity", splitIntoChunks(intent.getStringExtra("url") ?: "", "startShoppingActivity", 200))
    }

    override fun getContentLayoutId(): Int {
        return R.layout.layout_shopping
    }

    override fun initViews() {

    }

    override fun init() {
        setTitleText("")
        findViewById<View>(R.id.title_iv_back)?.visibility = View.VISIBLE
        // Seeds pageUrl with the launch URL, so getLoginToken compares hosts correctly even before
        // the first onPageStarted.
        pageUrl = intent.getStringExtra("url") ?: ""
        // 防止重复点击，800ms 内只响应一次
        findViewById<View>(R.id.title_iv_back)?.let { backView ->
            backView.setOnClickListener {
                val currentTime = System.currentTimeMillis()
                // The last accepted tap time is kept as a long tag on the view. With taps at 1000,
                // 1500 and 1900 ms, the first finishes, the second is ignored (500 is not over
                // 800), and the third would be accepted. A Checkable view skips the time check.
                if (currentTime - backView.getLongTag() > 800 || backView is Checkable) {
                    backView.setLongTag(currentTime)
                    finish()
                }
            }
        }
        initAgentWeb()
    }

    override fun initListeners() {
    }

    override fun initData() {
        setSwipeBackEnable(false)
    }

    override fun isTitleVisible(): Boolean {
        return true
    }

    /**
     * Reads a "pay_result" extra whatever the requestCode. On "success" it shows a loading dialog
     * for 4000 ms and then loads pendingUrl, which doUPPay set before starting payment. Other
     * values get a toast, and a missing extra does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        logObject("$logTag data $data")
        if (data != null) {
            data.extras?.let {
                val payResult = it.getString("pay_result")
                if (payResult != null) {
                    when (payResult) {
                        "success" -> {
                            toastNormal("支付成功")
                            showLoadingDialog()
                            Handler().postDelayed({
                                dismissLoadingDialog()
                                agentWeb.urlLoader.loadUrl(pendingUrl)
                            }, 4000)
                        }

                        "fail" -> toastNormal("支付失败")

                        "cancel" -> toastNormal("你已取消了本次订单的支付")
                    }
                }
            }
        }
    }

    /**
     * 拦截返回键
     */
    override fun onBackPressed() {
        // back() returns true when it could step back in web history, so the activity closes only
        // once no page is left to return to.
        if (!agentWeb.back()) {
            finish()
        }
    }

    override fun onDestroy() {
        // Each lifecycle call is forwarded to the WebView before the base class handles it.
        agentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        agentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onResume() {
        agentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    /**
     * 银联支付完成后要加载的地址
     */
    private var pendingUrl = ""

    /**
     * 点击返回按钮的返回
     *
     */
    override fun finishActivity() {
        // The title bar back action behaves like the back key, going back through web pages first.
        if (!agentWeb.back()) {
            finish()
        }
    }

    /**
     * 将字符串按 chunkSize 切分，分别以 key+序号 存入
     */
    private fun splitIntoChunks(str: String?, key: String, chunkSize: Int): HashMap<String, Any> {
        // A null or empty string, or a chunkSize of zero or less, gives an empty map. A string of
        // at most chunkSize is stored under the bare key. A longer one is split: 450 characters
        // with chunkSize 200 gives count 3 and keys key0 (0–200), key1 (200–400) and key2
        // (400–450).
        val map = HashMap<String, Any>()
        if (str != null && str.isNotEmpty() && chunkSize > 0) {
            if (str.length <= chunkSize) {
                map[key] = str
            } else {
                val count = if (str.length % chunkSize == 0) {
                    str.length / chunkSize
                } else {
                    str.length / chunkSize + 1
                }
                for (index in 0 until count) {
                    val chunk = if (index < count - 1) {
                        str.substring(index * chunkSize, (index + 1) * chunkSize)
                    } else {
                        str.substring(index * chunkSize, str.length)
                    }
                    map[key + index] = chunk
                }
            }
        }
        return map
    }

    /**
     * WebChrome 监听
     */
    private inner class ShoppingChromeClient : WebChromeClient() {

        /**
         * The "pay" handler is registered again once a page reports full progress, matching the
         * registration in onPageStarted.
         */
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            logObject("$logTag onProgressChanged:$newProgress")
            if (100 == newProgress) {
                bridgeWebView.registerHandler(bridgeName, JsBridgeHandler())
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            title?.let {
                // Titles longer than 8 characters keep their first 8 characters plus "..", so a
                // 10-character title shows as 8 characters and "..".
                if (title.length > 8) {
                    val showTitle = title.substring(0, 8)
                    setTitleText(showTitle + "..")
                } else {
                    setTitleText(title)
                }
            }
        }
    }

    /**
     * PayWebViewClient类
     */
    private inner class PayWebViewClient : WebViewClient() {
        //JsBridge 的 WebViewClient
        private val bridgeClient = BridgeWebViewClient(bridgeWebView)

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // Forwarded so the JsBridge client can do its page-finished work on the same WebView.
            bridgeClient.onPageFinished(view,url)

            // url!! throws if the WebView passes a null URL.
            val cookies = AgentWebConfig.getCookiesByUrl(url!!)
            logObject("onPageFinished 显示的url:$url;  缓存cookies:$cookies")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            logObject("$logTag onPageStarted:$url")
            // Each page start updates the host that getLoginToken checks.
            pageUrl = url ?: ""
            //重新注册 JsBridge 处理器
            bridgeWebView.registerHandler(bridgeName, JsBridgeHandler())
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Any certificate error cancels the load, and nothing here lets the page proceed.
            handler?.cancel() //证书错误时取消加载
        }

        /**
         * Each navigation is URL-decoded and logged to analytics in 200-character pieces. If
         * "type=pay" appears anywhere, everything from the first "data=" to the end, with every
         * "data=" removed, is passed to handlePayJson as JSON. For example,
         * "...type=pay&data={...}" yields "{...}", and true stops the WebView from loading it.
         * Without "data=", only an analytics event is sent and loading goes on. Other URLs go
         * first to the JsBridge client and then to the default handling.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, urlStr: String?): Boolean {
            logObject("shouldOverrideUrlLoading url:$urlStr")
            val showUrl = URLDecoder.decode(urlStr.toString())
            logObject("shouldOverrideUrlLoading showUrl:$showUrl")

            MobclickAgent.onEventObject(this@ShoppingActivity, "pay", splitIntoChunks(showUrl, "pay", 200))

            if ((-1 != showUrl.indexOf("type=pay")) || showUrl.contains("type=pay")) {
                MobclickAgent.onEventObject(this@ShoppingActivity, "startToPay", hashMapOf<String, Any>("message" to "url-进入判断"))

                if ((-1 != showUrl.indexOf("data=")) || showUrl.contains("data=")) {
                    val startIndex = showUrl.indexOf("data=")
                    val jsonData = showUrl.substring(startIndex)

                    logObject("jsonData:"+jsonData)

                    val data = jsonData.replace("data=", "")
                    handlePayJson(data)
                    return true
                } else {
                    MobclickAgent.onEventObject(this@ShoppingActivity, "type_pay", hashMapOf<String, Any>("message" to "url-判断异常"))
                }
            }

            MobclickAgent.onEventObject(this@ShoppingActivity, "shouldOverrideUrlLoading", hashMapOf<String, Any>("message" to "url-直接加载"))

            return if (bridgeClient.shouldOverrideUrlLoading(view, urlStr)) true else super.shouldOverrideUrlLoading(view, urlStr)
        }

        /**
         * Same logic as the String overload, used for the request-based callback. Its analytics
         * messages carry a "request-" prefix.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
            logObject("shouldOverrideUrlLoading WebResourceRequest url:${request.url}")
            val showUrl = URLDecoder.decode(request.url.toString())
            logObject("shouldOverrideUrlLoading WebResourceRequest showUrl:$showUrl")

            MobclickAgent.onEventObject(this@ShoppingActivity, "pay", splitIntoChunks(showUrl, "pay", 200))

            if ((-1 != showUrl.indexOf("type=pay")) || showUrl.contains("type=pay")) {

                MobclickAgent.onEventObject(this@ShoppingActivity, "startToPay", hashMapOf<String, Any>("message" to "进入判断"))

                if ((-1 != showUrl.indexOf("data=")) || showUrl.contains("data=")) {
                    val startIndex = showUrl.indexOf("data=")
                    val jsonData = showUrl.substring(startIndex)

                    logObject("jsonData:"+jsonData)

                    val data = jsonData.replace("data=", "")
                    handlePayJson(data)
                    return true
                } else {
                    MobclickAgent.onEventObject(this@ShoppingActivity, "type_pay", hashMapOf<String, Any>("message" to "request-判断异常"))
                }
            }
            MobclickAgent.onEventObject(this@ShoppingActivity, "shouldOverrideUrlLoading", hashMapOf<String, Any>("message" to "request-直接加载"))
            return if (bridgeClient.shouldOverrideUrlLoading(view, request.url.toString())) true else super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * All five keys must be present, because getString throws JSONException for a missing one,
     * which is caught and sent to UMCrash. Only payType "alipay" or "uninopay" starts a payment,
     * and any other value is ignored. For "uninopay", payMethod becomes the mode and data becomes
     * the tn argument of doUPPay.
     */
    private fun handlePayJson(jsonStr: String?) {
        try {
            if (!jsonStr.isNullOrEmpty()) {
                val jsonObject = JSONObject(jsonStr)
                val data = jsonObject.getString("data")
                val returnUrl = jsonObject.getString("returnUrl")
                val nextUrl = jsonObject.getString("nextUrl")
                val payMethod = jsonObject.getString("payMethod")
                val payType = jsonObject.getString("payType")
                if ("alipay" == payType) {
                    H5Interface().doPay(data, returnUrl, nextUrl, payMethod)
                } else if ("uninopay" == payType) {
                    H5Interface().doUPPay(payMethod, data, nextUrl, returnUrl)
                }

            }
        } catch (e: JSONException) {
            logObject("exception")
            UMCrash.generateCustomLog(e, "PayException")
        }

    }

    inner class H5Interface {
        /**
         * 分享
         */
        @JavascriptInterface
        fun doShare(shareTitle: String, shareDesc: String, shareUrl: String, sharePicUrl: String) {
                // The share result goes back to the page through the JavaScript function
                // "navtiveCallback", with "2" as the first argument.
                MyUtils.showSharePop(mContext, shareTitle, shareDesc, shareUrl, sharePicUrl
                ) { agentWeb.jsAccessEntrace.quickCallJs("navtiveCallback", "2", "$it") }
        }

        /**
         * 调用客服
         */
        @JavascriptInterface
        fun callCustomerService(json: String) {
            logObject("callCustomerService:$json")
            try {
                // Only JSONException is caught, so any other exception from the helper reaches the
                // caller.
                CustomerServiceHelper.openProductService(mContext, json)
            } catch (e: JSONException) {

            }
        }

        /**
         * 需要参数的支付
         */
        @JavascriptInterface
        fun doPay(jsonData: String, returnUrl: String, nextUrl: String, method: String) {
            logObject("$logTag  jsonData: $jsonData")
            logObject("$logTag  returnUrl: $returnUrl")
            logObject("$logTag  nextUrl: $nextUrl")
            logObject("$logTag  method: $method")
            // nextUrl is loaded before payment starts. On success with tranCode "0000", returnUrl
            // is loaded after a 4000 ms loading dialog. Any other tranCode, or a null result, does
            // nothing, and onError shows a toast and logs the result.
            runOnUiThread {
                agentWeb.urlLoader.loadUrl(nextUrl)

                PayNoActivity.payForItem(method, this@ShoppingActivity, jsonData, object : OrderResultCallBack {
                    override fun onError(payResultVO: PayResultVO?) {
                        logObject("onError payResultVO: $payResultVO")
                        toastNormal("支付失败")
                        UMCrash.generateCustomLog("$payResultVO", "PayException")
                    }

                    override fun onSuccess(payResultVO: PayResultVO?) {
                        payResultVO?.let {
                            if (payResultVO.tranCode  == "0000") {
                                showLoadingDialog()
                                Handler().postDelayed({
                                    dismissLoadingDialog()
                                    agentWeb.urlLoader.loadUrl(returnUrl)
                                }, 4000)

                            }
                        }

                    }
                })
            }
        }

        /**
         * 银联支付
         */
        @JavascriptInterface
        fun doUPPay(mode: String, tn: String, nextUrl: String, returnUrl: String) {
            logObject("$logTag doUPPay mode $mode")
            logObject("$logTag doUPPay tn $tn")
            logObject("$logTag doUPPay nextUrl $nextUrl")
            logObject("$logTag doUPPay returnUrl $returnUrl")
            runOnUiThread {
                //1，pendingUrl 赋值
                //2，跳转支付
                pendingUrl = returnUrl
                // pendingUrl is set first so onActivityResult can load it when the payment
                // activity returns. nextUrl is loaded after payment has started.
                UPPayAssistEx.startPay(this@ShoppingActivity, null, null, tn, mode);
                agentWeb.urlLoader.loadUrl(nextUrl)
            }
        }

        /**
         * 设置界面的Title
         */
        @JavascriptInterface
        fun setTitle(title: String) {
            runOnUiThread {
                // Uses the same 8-character cut as onReceivedTitle.
                if (title.length > 8) {
                    val showTitle = title.substring(0, 8)
                    setTitleText(showTitle + "..")
                } else {
                    setTitleText(title)
                }
            }
        }

        /**
         * 从H5界面拿到token
         */
        @JavascriptInterface
        fun getLoginToken(): String {
            logObject("getLoginToken:走到这里")
            // Returns the token only when the user is logged in and the current page's host equals
            // the launch URL's host, and otherwise returns an empty string. A page that navigated
            // to another host gets "". pageUrl is volatile because it is written on the main
            // thread and read here on the bridge thread.
            return if (isLoggedIn() && Uri.parse(pageUrl).host == Uri.parse(intent.getStringExtra("url") ?: "").host) {
                App.getInstance().getToken()
            } else {
                ""
            }
        }

        @JavascriptInterface
        fun finishPage() {
            // Lets the page close the activity directly, without going back through web history.
            finish()
        }

        @JavascriptInterface
        fun isLogin(): Boolean {
            return isLoggedIn()
        }

        @JavascriptInterface
        fun updateUserInfo(content:String) {
            // If the posted user info has no token, the stored token is kept, so the page can
            // update profile fields without ending the session. Any parse or set failure is logged
            // and otherwise ignored.
            try {
                val lastToken = App.getInstance().getToken()
                val userInfo = Gson().fromJson(content, UserInfo::class.java)
                if (userInfo.token.isNullOrEmpty()) userInfo.token = lastToken
                App.getInstance().setUserInfo(userInfo)
            }catch (e: Exception){
                logObject("exception")
            }

        }
    }

    /**
     * Js的一些处理
     */
    private inner class JsBridgeHandler : BridgeHandler {
        /**
         * Bridge data is treated as the same payment JSON as the "data=" URL parameter. The
         * callback function is never called, so the page gets no reply.
         */
        override fun handler(data: String?, function: CallBackFunction?) {
            logObject("$logTag MyBridgeHandler data:$data")
            handlePayJson(data)
        }
    }

}
