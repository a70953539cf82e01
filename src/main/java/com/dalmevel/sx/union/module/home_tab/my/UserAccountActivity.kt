/*
 * Shows the account-security screen, where a logged-in user can change their password, open the
 * cancellation and phone-change pages, and bind or unbind WeChat and the national network
 * identity. init wires the click handlers and does the first label refresh. A bind click starts
 * WeChat auth or fetches identity-auth parameters and opens NetIdCardAuthActivity. An unbind click
 * asks for confirmation, calls the server, clears the matching id on the cached current user,
 * saves it and refreshes the labels. The WeChat API object and broadcast receiver are set up in
 * init, and the receiver and EventBus registration are released in onDestroy.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.EventType
import com.dalmevel.sx.union.module.login.NetIdCardAuthActivity
import com.dalmevel.sx.union.module.login.RegisterForgetActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.WClientUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserAccountActivity : BaseActivityImpl() {


    /**
     * Stays null until initWxApi runs from init; every use goes through a safe call, so any
     * earlier call does nothing.
     */
    private var wxApi: IWXAPI? = null

    /**
     * Registered in initWxApi and unregistered in onDestroy, so it only reacts while this screen
     * exists.
     */
    private val wxReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 将该app注册到微信
            wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        }
    }

    /**
     * True only when a current user exists and weChatId is non-null and non-empty; unbinding sets
     * the id to "", which makes this false again.
     */
    private fun hasWeChatBinding(): Boolean {
        return App.getInstance().getCurrentUser()?.weChatId?.isNotEmpty() == true
    }

    /**
     * Same rule as hasWeChatBinding, applied to certId.
     */
    private fun hasCertId(): Boolean {
        return App.getInstance().getCurrentUser()?.certId?.isNotEmpty() == true
    }


    /**
     * The response to this request is not handled here; this screen only updates when an EventType
     * reaches finishLogin.
     */
    private fun startWeChatAuth() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state carries the send time, e.g. "login_123456" when the clock reads 123456 ms.
        req.state = "login_${System.currentTimeMillis()}"
        wxApi?.sendReq(req)
    }


    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, UserAccountActivity::class.java))
        }
    }

    /**
     * A bound identity leads to a confirmed unbind with platform "3"; an unbound one needs the
     * auth app installed, otherwise the user is sent to its download page.
     */
    private fun handleClickBindCertId() {
        if (hasCertId()) {
            showConfirmPopup("是否解除绑定?") {
                unBindThirdAppBind("3")
            }
        } else {
            if (WClientUtils.isAppInstalled(this@UserAccountActivity)) {
                queryAuthData()
            } else {
                toastNormal("未查询到国家网络身份认证App信息，请前往浏览器安装国家网络身份认证App")
                WClientUtils.openDownloadPage(this)
            }

        }

    }

    //国家网络身份验证查询断码串
    private fun queryAuthData() = launch(CoroutineErrorHandler {
        // On failure, closes the loading dialog opened below and shows the error's message.
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        // The request runs on ioDispatcher and the method resumes afterwards to update the UI.
        val data = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .getBizSeq("android")
        }
        dismissLoadingDialog()
        // When the response has no data, nothing else happens; the dialog is already closed.
        data.data?.let {
            val param = WClientUtils.ServiceParam()
            param.appID = it.get("appID").asString
            param.bizSeq = it.get("bizSeq").asString
            param.orgID = it.get("orgID").asString
            param.type = it.get("type").asString
            // actionType is always "bindAuth" here; the other four fields are copied as strings
            // from the response.
            param.actionType = "bindAuth"
            NetIdCardAuthActivity.start(this@UserAccountActivity, param)

        }

    }


    /**
     * Called once from init, so a single receiver registration matches the single unregister in
     * onDestroy.
     */
    private fun initWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this@UserAccountActivity, "YOUR_WECHAT_APP_ID", true)
        //注册BroadcastReceiver
        registerReceiver(wxReceiver, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }


    //返回布局文件id
    override fun getContentLayoutId(): Int {
        return R.layout.layout_account
    }

    //初始化视图
    override fun initViews() {
    }


    private fun handleClickBindWeChat() {
        if (hasWeChatBinding()) {
            showConfirmPopup("是否解除绑定?") {
                unBindThirdAppBind("1")
            }
        } else {
            startWeChatAuth()
        }
    }

    //初始化事件监听
    override fun initListeners() {

    }


    /**
     * Every other eventType is ignored; only 200010 refreshes the binding labels.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun finishLogin(type: EventType) {
        if (type.eventType == 200010) {
            updateBindingState()
        }
    }

    /**
     * EventBus registration and initWxApi come before the click listeners, and updateBindingState
     * comes last so the labels match the cached user on first show.
     */
    override fun init() {
        setTitleText("账户安全")
        EventBus.getDefault().register(this)
        initWxApi()
        findViewById<TextView>(R.id.tv_update_pw).apply {
            setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                // Clicks within 800 ms of the last accepted click are dropped: accept at 1000,
                // ignore 1500 (500 ms), accept 1900 (900 ms since 1000). A Checkable view skips
                // this check.
                if (currentTimeMillis - getLongTag() > 800L || this is Checkable) {
                    setLongTag(currentTimeMillis)
                    // Each of these pages opens only through checkLogin.
                    checkLogin {
                        RegisterForgetActivity.start(this@UserAccountActivity, false, "修改密码")
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tv_cancellation).apply {
            setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - getLongTag() > 800L || this is Checkable) {
                    setLongTag(currentTimeMillis)
                    checkLogin {
                        NewsDetailActivity.launch(
                            this@UserAccountActivity,
                            "",
                            "",
                            PageUrls.cancellationUrl
                        )
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tv_change_phone).apply {

            setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - getLongTag() > 800L || this is Checkable) {
                    setLongTag(currentTimeMillis)
                    checkLogin {
                        NewsDetailActivity.launch(
                            this@UserAccountActivity,
                            "",
                            "",
                            PageUrls.safetyVerificationUrl
                        )
                    }
                }
            }
        }


        findViewById<TextView>(R.id.bindWeChat).apply {

            setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - getLongTag() > 800L || this is Checkable) {
                    setLongTag(currentTimeMillis)
                    handleClickBindWeChat()

                }
            }
        }

        findViewById<TextView>(R.id.bindNetIdCard).apply {

            setOnClickListener {
                val currentTimeMillis = System.currentTimeMillis()
                if (currentTimeMillis - getLongTag() > 800L || this is Checkable) {
                    setLongTag(currentTimeMillis)
                    handleClickBindCertId()
                }
            }
        }

        // Sets the initial text and visibility of both binding rows.
        updateBindingState()
    }

    /**
     * With no current user nothing is touched, and the views keep their layout defaults.
     */
    private fun updateBindingState() {
        if (App.getInstance().getCurrentUser() != null) {
            findViewById<TextView>(R.id.bindWeChat).visibility = View.VISIBLE
            if (hasWeChatBinding()) {
                findViewById<TextView>(R.id.bindWeChat).text = "解除微信绑定"
                findViewById<TextView>(R.id.bindWeChatDescription).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.bindWeChat).text = "绑定微信"
                findViewById<TextView>(R.id.bindWeChatDescription).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.bindNetIdCard).visibility = View.VISIBLE
            if (hasCertId()) {
                findViewById<TextView>(R.id.bindNetIdCard).text = "国家网络身份解绑"
                findViewById<TextView>(R.id.bindNetIdCardDescription).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.bindNetIdCard).text = "国家网络身份绑定"
                findViewById<TextView>(R.id.bindNetIdCardDescription).visibility = View.VISIBLE
            }

        }
    }

    //加载数据
    override fun loadData() {

    }

    /**
     * Reverses both registrations made in init.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(wxReceiver)
        EventBus.getDefault().unregister(this)
    }

    //1 微信 3 国家网络身份
    private fun unBindThirdAppBind(loginPlatform: String) = launch(CoroutineErrorHandler {
        // On failure only the dialog is closed and a generic message is shown; the cached user
        // keeps its ids.
        dismissLoadingDialog()
        toastNormal("解除绑定失败")
    }) {
        // The body has a single key, "loginPlatForm", holding the platform code.
        val map = hashMapOf<String, String>()
        map["loginPlatForm"] = loginPlatform
        showLoadingDialog()
        val info = withContext(ioDispatcher) {
            RetrofitClient
                .createService(ApiService::class.java)
                .unbindThirdApp(MyUtils.buildJsonBody(map))
        }
        dismissLoadingDialog()
        toastNormal(info.msg)
        // This runs only after the request returns without throwing. Any code other than "1" or
        // "3" clears no id, but the user is still saved and the labels refreshed.
        if (loginPlatform == "1") {
            App.getInstance().getCurrentUser()?.weChatId = ""

        } else if (loginPlatform == "3") {
            App.getInstance().getCurrentUser()?.certId = ""
        }
        // Saves the changed user so the cleared id stays cleared, then updateBindingState shows
        // the bind labels again.
        App.getInstance().setUserInfo(App.getInstance().getCurrentUser())
        updateBindingState()
    }

    //启用toolbar
    override fun isTitleVisible(): Boolean {
        return true
    }
}
