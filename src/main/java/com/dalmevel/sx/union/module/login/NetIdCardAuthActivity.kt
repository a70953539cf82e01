/*
 * Runs an ID-card authentication round trip through an external auth app, then binds the result to
 * the current user or logs in with it. On creation it reads a ServiceParam from the intent and
 * passes it to WClientUtils.startAuthApp. The reply comes back through onActivityResult or
 * onNewIntent, and both go to handleResult. On the accepted result code, the auth data is
 * exchanged with the server for an app cert id, and actionType then chooses binding or login.
 * Requests run in the activity's MainScope, which is cancelled in onDestroy, and each path
 * dismisses the shared loading popup and finishes.
 */
package com.dalmevel.sx.union.module.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.model.EventType
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.WClientUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class NetIdCardAuthActivity: FragmentActivity(), CoroutineScope by MainScope(){

    /**
     * Built in init and shown in startAuth; each network path dismisses it, and onDestroy drops
     * the reference.
     */
    private var loadingView: LoadingPopupView? = null
    private var serviceParam: WClientUtils.ServiceParam? = null
    /**
     * Copied from serviceParam in init, together with bizSeq; both stay empty if the extra is
     * absent.
     */
    private var actionType = ""
    private var bizSeq = ""
    /**
     * Sent as loginPlatForm to both the bind and login calls, and passed on to BindPhoneActivity.
     */
    private var loginPlatform = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        loadingView = XPopup.Builder(this).dismissOnTouchOutside(false).hasShadowBg(false).asLoading()
        // The whole ServiceParam travels under the "bizSeq" key, the same key start() writes.
        serviceParam = intent.getSerializableExtra("bizSeq") as WClientUtils.ServiceParam
        serviceParam?.let {

            actionType = it.actionType
            bizSeq = it.bizSeq
            WClientUtils.startAuthApp(this, serviceParam)
        }
    }

    companion object {

        fun start(context: Context, data: WClientUtils.ServiceParam) {
            val intent = Intent(context, NetIdCardAuthActivity::class.java)
            intent.putExtra("bizSeq", data)
            context.startActivity(intent)
        }

    }


    /**
     * The auth app's reply may arrive here or through onNewIntent, so both delegate to
     * handleResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleResult(data)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope so that pending requests do not resume against a destroyed
        // activity.
        cancel()
        loadingView = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleResult(intent)
    }

    private fun handleResult(intent: Intent?) {
        intent?.let {
            val resultCode = it.getStringExtra("resultCode") //返回码
            // Only this code counts as success; any other code, including null when the extra is
            // missing, shows resultDesc if present and closes.
            if ("C0000000" == resultCode) {
                startAuth(intent)
            } else {
                //返回码错误码解读
                val resultDesc = intent.getStringExtra("resultDesc")
                resultDesc?.let {
                    Toasty.normal(this, resultDesc).show()
                } //返回码错误码提示信息
                finish()

            }
        }


    }

    private fun startAuth(intent: Intent?) { //获取提交的服务参数
        loadingView?.show()
        val idCardAuthData: String? = intent?.getStringExtra("idCardAuthData")
        getAppCertId(idCardAuthData!!)
    }

    /**
     * On any request error, the handler dismisses the loading popup, shows the error message and
     * closes the activity.
     */
    private fun getAppCertId(idCardAuthData: String) = launch(CoroutineErrorHandler {
        loadingView?.dismiss()
        Toasty.normal(this, it.msg).show()
        finish()
    }) {
        val map: HashMap<String, String> = HashMap()
        map["idCardAuthData"] = idCardAuthData
        map["bizSeq"] = bizSeq


        // The request runs on the IO dispatcher, and the coroutine resumes on the main thread so
        // the UI can be updated.
        val data = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).getAppCertId(MyUtils.buildJsonBody(map))
        }
        loadingView?.dismiss()
        val appCertId = data.data as String

        // Only "bindAuth" and "loginAuth" lead to a follow-up request.
        if ("bindAuth" == actionType) { // 绑定场景 将证件信息和本人账户绑定
            doBind(appCertId)
        } else if ("loginAuth" == actionType) { // 登录场景
            checkIsBind(appCertId)
        }



    }

    private fun doBind(appCertId: String) = launch(CoroutineErrorHandler {
        loadingView?.dismiss()
        Toasty.normal(this, "绑定失败").show()
        finish()
    }) {
        val map: HashMap<String, String> = HashMap()
        map["appId"] = appCertId
        map["loginPlatForm"] = loginPlatform.toString()
        val data = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).bindThirdAppLogin(MyUtils.buildJsonBody(map))
        }

        Toasty.normal(this@NetIdCardAuthActivity, data.msg).show()
        // Stores the new certId on the cached user, saves it, and posts an event so subscribers
        // can refresh.
        val userInfo = App.getInstance().getCurrentUser()
        userInfo?.certId = appCertId
        App.getInstance().setUserInfo(App.getInstance().getCurrentUser())
        EventBus.getDefault().post(EventType(200010))

        loadingView?.dismiss()
        finish()
    }

    private fun checkIsBind(appCertId: String) = launch(CoroutineErrorHandler {
        loadingView?.dismiss()
        LogUtils.logObject("checkIsBindWeChat:${it.code}${it.message}")
        // An error code of 210 from the login call sends the user to phone binding; any other
        // failure just closes.
        if (it.code.toString() == "210") {
            BindPhoneActivity.start(this, loginPlatform, appCertId)
        }
        finish()
    }) {
        val map: HashMap<String, String> = HashMap()
        map["appId"] = appCertId
        map["loginPlatForm"] = loginPlatform.toString()
        val data = withContext(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).loginThirdApp(MyUtils.buildJsonBody(map))
        }
        loadingView?.dismiss()
        // A 200 response with null data closes without saving; any other code goes to phone
        // binding.
        if (data.code == 200) {
            val userInfo = data.data
            if (userInfo != null) {
                saveUserInfo(userInfo)
            }
        } else {
            BindPhoneActivity.start(this@NetIdCardAuthActivity, loginPlatform, appCertId)
        }
        finish()
    }

    private fun saveUserInfo(userInfo: UserInfo) {
        App.getInstance().setUserInfo(userInfo)

        // Posted as sticky, so subscribers that register later still receive it.
        EventBus.getDefault().postSticky(EventType(20009))
    }
}
