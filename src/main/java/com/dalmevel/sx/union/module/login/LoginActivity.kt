/*
 * Drives the login screen: phone and password login, WeChat authorization requests and national
 * network ID authentication. doLogin posts the credentials; if the reply flags a new device, the
 * reply is kept in saveUserInfoJsonObject and the code dialog leads through toGetAuthCode and
 * toCheckDevice back to saveLoginData. saveLoginData builds a UserInfo with its token, then either
 * shows the member dialog, whose outcome may go through toLoginSelfCertified, or goes straight to
 * saveUserAndFinish, which stores the user and closes the screen. Most network calls run on
 * ioDispatcher inside launch, with an error handler that hides the loading dialog and shows the
 * error message. The WeChat receiver and the EventBus subscription are set up in init and released
 * in onDestroy.
 */
package com.dalmevel.sx.union.module.login

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.dialog.CutTimeDialog
import com.dalmevel.sx.union.dialog.PhoneCodeDialog
import com.dalmevel.sx.union.model.EventType
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.service.CustomerServiceHelper
import com.dalmevel.sx.union.utils.WClientUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.layout_login.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : BaseActivityImpl(), TextWatcher {

    /*** 是否需要回调*/
    private var needCallback = false

    /**
     * Assigned in displayCutTimeDialog. toLoginSelfCertified and onFaceVerifyResult dismiss it, so
     * they must run only after that dialog has been shown.
     */
    private lateinit var showCutTimeDialog: CutTimeDialog

    /**
     * Holds the login reply while a new device is verified. doLogin assigns it before showing the
     * code dialog, and toCheckDevice reads it only after that.
     */
    lateinit var saveUserInfoJsonObject: JsonObject


    /**
     * Registered in registerWxApi for the WeChat refresh action and unregistered in onDestroy.
     * Each broadcast registers the app id with wxApi again.
     */
    private val wxReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // 将该app注册到微信
            wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        }
    }
    private var wxApi: IWXAPI? = null

    /**
     * Created anew on each showVerifyCodeDialog call. toCheckDevice and toGetAuthCode read its
     * input and timer, so they rely on the dialog having been shown.
     */
    private lateinit var showCodeDialog: PhoneCodeDialog

    /*** 获取认证元数据*/
    internal fun queryAuthData() = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        val jsonObject = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .getBizSeq("android")
        }

        dismissLoadingDialog()
        // With no data in the reply nothing opens. Otherwise the four server fields are copied as
        // strings, actionType is fixed to loginAuth, and NetIdCardAuthActivity starts.
        jsonObject.data?.let {
            val serviceParam = WClientUtils.ServiceParam()
            serviceParam.appID = it.get("appID").asString
            serviceParam.bizSeq = it.get("bizSeq").asString
            serviceParam.orgID = it.get("orgID").asString
            serviceParam.type = it.get("type").asString
            serviceParam.actionType = "loginAuth"
            NetIdCardAuthActivity.start(mContext, serviceParam)
        }
    }

    /**
     * 校验设备
     */
    private fun toCheckDevice() = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        val jsonBody = HashMap<String, String>()
        jsonBody["mobile"] = et_phone.getTrimmedText()
        // The body combines the typed phone, the code entered in the dialog and the registrationId
        // held by App.
        jsonBody["code"] = showCodeDialog.getInputCode()
        jsonBody["registrationId"] = App.getInstance().registerKey

        // The reply itself is not used. Once the call returns, the code dialog closes and
        // saveLoginData processes the reply kept by doLogin.
        withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .checkDevice(MyUtils.buildJsonBody(jsonBody))
        }
        showCodeDialog.dismiss()
        saveLoginData(saveUserInfoJsonObject)
    }

    /**
     * 获取验证码
     */
    private fun toGetAuthCode() = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        val jsonBody = HashMap<String, String>()
        jsonBody["mobile"] = et_phone.getTrimmedText()
        jsonBody["type"] = "1"
        withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .sendAlterAuthCode(MyUtils.buildJsonBody(jsonBody))
        }
        dismissLoadingDialog()
        // The countdown starts only after the send request returns, so a failed send does not
        // start it.
        showCodeDialog.startTimer()
    }

    /**刷新微信相关*/
    private fun registerWxApi() {
        // wxApi exists before the receiver is registered, so onReceive can find it set.
        wxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", true)
        registerReceiver(
            wxReceiver,
            IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        )
    }

    private fun showVerifyCodeDialog() {
        // Titled with the trimmed phone number. Button actions from the dialog arrive in
        // onCodeMenuAction.
        val builder = PhoneCodeDialog.Builder()
            .setTitle(et_phone.getTrimmedText())
            .setContext(this)
            .setListener(::onCodeMenuAction)
            .build()
        showCodeDialog = PhoneCodeDialog(builder)
        showCodeDialog.show()
    }

    /*** 开始登录*/
    internal fun doLogin() = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        // Only a masked text is logged, not the typed password.
        LogUtils.logObject("密码:******")
        val jsonBody = HashMap<String, String>()
        jsonBody["mobile"] = et_phone.getTrimmedText()
        // The password is sent only as Md5Utils.md5 of the trimmed text followed by a fixed
        // suffix.
        jsonBody["password"] = Md5Utils.md5(et_pwd.getTrimmedText() + "PASSWORD_SALT")
        jsonBody["registrationId"] = App.getInstance().registerKey

        val result = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .login(MyUtils.buildJsonBody(jsonBody))
        }
        result.data?.let {
            // Compares the element's JSON text with "true", so a boolean true matches. An absent
            // key or false goes straight to saveLoginData.
            if (it.has("newDeviceFlag") && "true" == "${it.get("newDeviceFlag")}") {
                saveUserInfoJsonObject = it
                showVerifyCodeDialog()
            } else {
                saveLoginData(it)
            }
        }

    }

    /**
     * Disables the button first, then re-enables it only when both trimmed fields are non-empty.
     * For example, a typed phone with password "  " stays disabled, because trimming leaves the
     * password empty.
     */
    private fun updateLoginButtonState() {
        //按钮状态
        login_btn.setBackgroundResource(R.drawable.login_btn_unenable)
        login_btn.isEnabled = false

        if (et_phone.getTrimmedText().isEmpty()) return
        if (et_pwd.getTrimmedText().isEmpty()) return
        login_btn.setBackgroundResource(R.drawable.login_btn_bg)
        login_btn.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Both edit fields share this watcher, so each keystroke in either field rechecks the button.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateLoginButtonState()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    internal fun sendWxAuthRequest() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The timestamp suffix gives each request a distinct state value. If wxApi was never
        // created, nothing is sent.
        req.state = "login_" + System.currentTimeMillis()
        wxApi?.sendReq(req)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishLogin(type: EventType) {
        // Only event type 20009 closes the screen; other types are ignored.
        if (type.eventType == 20009) {
            finish()
        }
    }

    override fun init() {
        // Paired with the unregister call in onDestroy, like the receiver registered just below.
        EventBus.getDefault().register(this)
        setTitleText("登录")
        setTopCardElevation(0.0f)
        registerWxApi()

        // Each clickable view gets its own listener with an 800 ms throttle, keyed on the view it
        // guards.
        login_forget.setOnClickListener(ForgetClickListener(login_forget, 800, this))
        login_register.setOnClickListener(RegisterClickListener(login_register, 800, this))
        //编辑框监听器
        et_phone.addTextChangedListener(this)
        et_pwd.addTextChangedListener(this)

        login_btn.setOnClickListener(LoginClickListener(login_btn, 800, this))

        CustomerServiceHelper.logout()

        wxChat.setOnClickListener(WeChatClickListener(wxChat, 800, this))
        netIdCardAuth.setOnClickListener(NetIdCardClickListener(netIdCardAuth, 800, this))
    }

    override fun isImmersive(): Boolean {
        return true
    }

    override fun readIntentExtras() {
        // A missing extra reads as false, so no result is set on finish.
        needCallback = intent.getBooleanExtra("needCallback", false)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.layout_login
    }

    override fun initData() {
    }

    override fun initViews() {
    }


    override fun onDestroy() {
        super.onDestroy()
        // Releases the receiver and the EventBus subscription so that neither delivers to the
        // destroyed activity.
        unregisterReceiver(wxReceiver)
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        //读取缓存的手机号，不用重复输入
        val cachePhoneString = KeyValueStore.getString("cache_phone", "")
        // The cached phone is filled in only when the field is empty, so a number typed earlier
        // survives a return to the screen. An empty cache changes nothing.
        if (cachePhoneString.length > 0) {
            if (et_phone.getTrimmedText().isEmpty()) {
                et_phone.setText(cachePhoneString)
            }
        }
    }

    /*** 保存登录数据*/
    private fun saveLoginData(data: JsonObject) {
        LogUtils.logObject("saveData数据")
        val gson = Gson()
        // The userInfo object is parsed with Gson, and the top-level token is then copied into it.
        val userInfo =
            gson.fromJson(data.getAsJsonObject("userInfo").toString(), UserInfo::class.java)
        val token = data.get("token").asString
        userInfo.token = token

        // run returns the result of the if, not null, so the elvis fallback runs only when
        // memberResult is missing. memberCode 200 shows the member dialog; any other code finishes
        // at once.
        data.getAsJsonObject("memberResult")?.run {
            if (this.get("memberCode").asInt == 200) {
                displayCutTimeDialog(userInfo, this)
            } else {
                saveUserAndFinish(userInfo)
            }
        } ?: saveUserAndFinish(userInfo)
    }

    /**
     * 贵宾实证降额
     */
    private fun toLoginSelfCertified(userInfo: UserInfo, jsonBody: HashMap<String, String>) =
        launch(CoroutineErrorHandler {
            saveUserAndFinish(userInfo)
        }) {
            showLoadingDialog()
            val res = withContext(ioDispatcher) {
                RetrofitClient.createService(ApiService::class.java)
                    .loginSelfCertified(MyUtils.buildJsonBody(jsonBody))
            }
            // On success the dialog closes and the server message is shown before finishing.
            showCutTimeDialog.dismiss()
            toastNormal(res.msg)
            saveUserAndFinish(userInfo)
        }

    private fun displayCutTimeDialog(userInfo: UserInfo, data: JsonObject) {
        // msg, realName, auid and id are read from memberResult as strings. id, auid and realName
        // pass through to onFaceVerifyResult for the follow-up request.
        val msg = data.get("msg").asString
        val realName = data.get("realName").asString
        val auid = data.get("auid").asString
        val id = data.get("id").asString
        val builder = CutTimeDialog.Builder()
            .setContext(this@LoginActivity)
            .setContent1("手机号:${userInfo.account}")
            .setContent2(msg)
            .setTitle("姓名：$realName")
            .setListener { onFaceVerifyResult(id, auid, realName, userInfo, it) }
            .build()
        showCutTimeDialog = CutTimeDialog(builder)
        showCutTimeDialog.show()
    }

    private fun onFaceVerifyResult(
        id: String,
        auid: String,
        realName: String,
        userInfo: UserInfo,
        code: String
    ) {
        LogUtils.logObject("这是点击标识：$code")
        // "ok" sends the three values. "cancel" closes the dialog and finishes without the
        // request. Any other code changes nothing.
        if (code == "ok") {
            val jsonBody = HashMap<String, String>()
            jsonBody["id"] = id
            jsonBody["auid"] = auid
            jsonBody["realName"] = realName
            toLoginSelfCertified(userInfo, jsonBody)

        } else if (code == "cancel") {
            showCutTimeDialog.dismiss()
            saveUserAndFinish(userInfo)
        }
    }

    /**
     * The shared end of every successful login path: it hides loading, stores the user on App,
     * sets the result if requested and closes the screen.
     */
    private fun saveUserAndFinish(userInfo: UserInfo) {
        dismissLoadingDialog()
        App.getInstance().setUserInfo(userInfo)
        if (needCallback) {
            setResult(Activity.RESULT_OK)
        }
        finish()
    }

    private fun onCodeMenuAction(code: String?) {
        LogUtils.logObject("这是点击标识：$code")
        // A null code is ignored, and unknown codes match no branch. "close" only hides the
        // loading dialog.
        code?.run {
            when (this) {
                "close" -> {
                    dismissLoadingDialog()
                }
                "getCode" -> {
                    toGetAuthCode()
                }
                "ok" -> {
                    toCheckDevice()
                }
                "showToast" -> {
                    toastNormal("请输入正确的手机验证码")
                }
            }
        }
    }
}
