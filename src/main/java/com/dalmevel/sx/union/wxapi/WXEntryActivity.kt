/*
 * Finishes a WeChat sign-in: it hands the launching intent to the WeChat SDK, which calls back
 * `onResp`, and a successful auth code is exchanged for an openId over the network. With no
 * signed-in user, the openId is used to log in through the app's third-party login. If that fails,
 * the user is sent to phone binding. With a signed-in user, the openId is bound to that account
 * instead. Requests run on IO inside `launch` blocks tied to a `MainScope`. Each path dismisses
 * the shared loading popup and then finishes the activity.
 */
package com.dalmevel.sx.union.wxapi

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.model.AccessToken
import com.dalmevel.sx.union.model.EventType
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.login.BindPhoneActivity
import com.dalmevel.sx.union.network.ApiService
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.CoroutineContext

/**
 * Serves as its own coroutine scope and as the SDK's event handler, so `launch` calls and SDK
 * callbacks both target this instance.
 */
class WXEntryActivity : FragmentActivity(), CoroutineScope, IWXAPIEventHandler {

    private val scope = MainScope()
    /**
     * Delegates to `MainScope`, so launched blocks resume on the main thread and `scope.cancel()`
     * in `onDestroy` stops any request still in flight.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private var wxApi: IWXAPI? = null
    private var loadingPopup: LoadingPopupView? = null

    private fun init() {
        loadingPopup = XPopup.Builder(this@WXEntryActivity)
            .dismissOnTouchOutside(false)
            .hasShadowBg(false)
            .asLoading()
        // The popup is built first because `handleIntent` may call `onResp` at once, and that path
        // shows `loadingPopup`.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        wxApi?.handleIntent(intent, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        loadingPopup = null
    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        resp?.run {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // An OK response that is not an auth result just closes the activity.
                    val authResp = resp as? SendAuth.Resp ?: run {
                        finish()
                        return
                    }
                    getAccessToken(authResp.code)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL ->{
                    Toasty.normal(this@WXEntryActivity,"操作取消").show()
                    finish()
                }
                else -> {

                    // For any other error code, a toast appears only when `errStr` has text, but
                    // the activity finishes either way.
                    if(!resp.errStr.isNullOrEmpty()){
                        Toasty.normal(this@WXEntryActivity,resp?.errStr).show()
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Any exception from the token request or the JSON parsing lands here, hiding the popup and
     * closing the activity.
     */
    private fun getAccessToken(code: String) = launch(CoroutineErrorHandler {
        loadingPopup?.dismiss()
        finish()
    }) {
        loadingPopup?.show()
        val result = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).getWechatToken(
                App.getInstance().host("https://api.weixin.qq.com/sns/oauth2/access_token"),
                "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code, "authorization_code"
            )
        }
        // `string()` reads the whole response body, which is then parsed only for the openId.
        val openId = Gson().fromJson(result.string(), AccessToken::class.java).openId
        // The current user decides the branch: none means a login attempt, otherwise the openId is
        // bound to that user.
        if(null == App.getInstance().getCurrentUser()){
            checkIsBindWeChat(openId)
        }else{
            doBind(openId)
        }
    }

    /**
     * The code is compared as text, so a failure carrying code 210 becomes "210" and opens phone
     * binding with the openId. Every other failure only logs and finishes.
     */
    private fun checkIsBindWeChat(openId: String) = launch(CoroutineErrorHandler {
        loadingPopup?.dismiss()
        LogUtils.logObject("checkIsBindWeChat:" + it.code + it.message)
        if(it.code.toString() == "210"){
            BindPhoneActivity.start(this@WXEntryActivity,1,openId)
        }
        finish()
    }) {
        LogUtils.logWithTag("openId",openId)
        var reqmap = mapOf(
            "loginPlatForm" to "1",
            "appId" to openId
        )
        val response = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).loginThirdApp(
                MyUtils.buildJsonBody(reqmap as HashMap<String, String>)
            )
        }
        loadingPopup?.dismiss()
        // A 200 with null `data` finishes without saving anything, while any non-200 code goes to
        // phone binding.
        if(response.code == 200 ){
            response.data?.let {
                saveUserInfo(it)
            }
        }else{
            BindPhoneActivity.start(this@WXEntryActivity,1,openId)
        }
        finish()
    }

    /**
     * Stores the logged-in user on the app object and announces the change.
     */
    private fun saveUserInfo(userInfo: UserInfo){
        App.getInstance().setUserInfo(userInfo)
        // Posted sticky, so subscribers that register later still receive the latest event of this
        // type.
        EventBus.getDefault().postSticky(EventType(20009))
    }

    private fun doBind(openId: String) = launch(CoroutineErrorHandler {
        loadingPopup?.dismiss()
        Toasty.normal(this@WXEntryActivity,"绑定失败").show()
        finish()
    }){
        var reqmap = mapOf(
            "appId" to openId,
            "loginPlatForm" to "1"
        )
        val response = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).bindThirdAppLogin(
                MyUtils.buildJsonBody(reqmap as HashMap<String, String>))
        }
        loadingPopup?.dismiss()
        // Success here is judged by non-null `data`, not by a status code. The current user's
        // `weChatId` is then set and saved, and a plain event is posted.
        if(null != response?.data){
            Toasty.normal(this@WXEntryActivity,response.msg).show()
            val userInfo = App.getInstance().getCurrentUser()
            userInfo?.weChatId = openId
            App.getInstance().setUserInfo(userInfo)
            EventBus.getDefault().post(EventType(200010))
        }
        finish()
    }
}
