/*
 * Covers logging in with WeChat and with the national network-ID app, and binding or unbinding
 * both on the account page. No real WeChat or ID app runs here. The tests call
 * WXEntryActivity.onResp with a built SendAuth.Resp, and hand NetIdCardAuthActivity an activity
 * result through its Robolectric shadow once installPackage has made the ID app's package visible.
 * A new third-party user is led to BindPhoneActivity and finishes with an SMS code read from
 * Phone.server. A later login with the same code or ID must go straight to MainActivity.
 */
package com.dalmevel.sx.union

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.angcyo.tablayout.DslTabLayout
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.UserAccountActivity
import com.dalmevel.sx.union.module.login.BindPhoneActivity
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.login.NetIdCardAuthActivity
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThirdPartyLoginTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    private fun app() = App.getInstance()
    private fun user() = app().getCurrentUser()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int) = Phone.top().findViewById<TextView>(id).text.toString()
    private fun type(id: Int, text: String) = Phone.top().findViewById<EditText>(id).setText(text)


    private fun loginScreen() {
        Phone.start()
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        Phone.until { Phone.top() is MainActivity }
        // The fifth child of the tab layout is the tab holding the login link, so adding or
        // reordering tabs changes which tab this click reaches.
        Phone.clickOn(Phone.top().findViewById<DslTabLayout>(R.id.indicator).getChildAt(4))
        Phone.run(1)
        Phone.click(R.id.my_login_tv)
        Phone.until { Phone.top() is LoginActivity }
    }

    /** WeChat (not installed here) answers the auth request: it opens the app's WXEntryActivity with its response. */
    private fun weChatAnswers(code: String?, err: Int = BaseResp.ErrCode.ERR_OK) {
        // WXEntryActivity is started directly, as WeChat would open it. Its onResp gets the code
        // or the error code, and Phone.run(1) then lets the app act on it.
        Phone.start(Intent(app(), WXEntryActivity::class.java))
        (Phone.top() as WXEntryActivity).onResp(SendAuth.Resp().apply { errCode = err; this.code = code })
        Phone.run(1)
    }

    /**
     * Making the package com.example.netid known to the package manager lets the app find the ID
     * app. Without it the app shows the install toast checked below.
     */
    private fun installIdApp() = shadowOf(app().packageManager).installPackage(
        PackageInfo().apply { packageName = "com.example.netid"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.netid" } })

    /** The national network-ID app returns its result to the app's NetIdCardAuthActivity. */
    private fun idAppAnswers(resultCode: String, data: String = "", desc: String = "", leave: Boolean = false) {
        val auth = Phone.until { Phone.top() is NetIdCardAuthActivity }
        synchronized(Phone.server) { // with [leave] the user leaves before the server answers
            // The result carries resultCode, idCardAuthData and resultDesc extras. In these tests
            // C0000000 with ID data leads to a login or bind, and C0000001 leads to a toast of
            // resultDesc.
            shadowOf(auth).receiveResult(Intent("com.example.netid.action.AUTH").setPackage("com.example.netid"), Activity.RESULT_OK,
                Intent().putExtra("resultCode", resultCode).putExtra("idCardAuthData", data).putExtra("resultDesc", desc))
            if (leave) Phone.close(auth)
        }
        Phone.run(1)
    }

    private fun bindPhone(phone: String) {
        Phone.until { Phone.top() is BindPhoneActivity }
        type(R.id.bind_et_phone, phone)
        // The last SMS code is read before asking for a new one, so the wait below ends only when
        // a fresh code for this phone reaches the server.
        val before = Phone.server.lastSmsCode(phone)
        Phone.click(R.id.tv_get_code)
        Phone.until { Phone.server.lastSmsCode(phone) != before }
        type(R.id.bind_et_code, Phone.server.lastSmsCode(phone))
        Phone.click(R.id.bind_finish_btn)
        Phone.until { Phone.top() is MainActivity }
    }

    private fun logOutToLogin() {
        // Clearing the user info logs out in the app only, so the re-login checks rely on the
        // server still holding the bound WeChat or ID.
        app().setUserInfo(null)
        Phone.start(Intent(app(), LoginActivity::class.java))
    }

    private fun weChatUser(phone: String, code: String) {
        loginScreen()
        Phone.click(R.id.wxChat)
        weChatAnswers(code)
        bindPhone(phone)
    }

    private fun accountPage() = Phone.start(Intent(app(), UserAccountActivity::class.java))

    @Test
    fun aNewWeChatUserBindsAPhoneThenLogsInStraightAway() {
        // For phone 13800000020 the first answer with code wx-20 leads to binding. The second
        // answer with the same code must skip BindPhoneActivity and log in as that account.
        weChatUser("13800000020", "wx-20")
        assertEquals("13800000020", user()?.account)
        assertTrue(user()!!.weChatId.isNotEmpty())

        logOutToLogin()
        weChatAnswers("wx-20")
        Phone.until { Phone.top() is MainActivity }
        assertEquals("13800000020", user()?.account)
    }

    @Test
    fun aCancelledWeChatLoginSaysSo() {
        loginScreen()
        // A cancel carries no code. The app must stay on LoginActivity with no user and show its
        // cancel toast.
        weChatAnswers(null, BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("操作取消", toast())
        assertTrue(Phone.top() is LoginActivity)
        assertNull(user())
    }

    @Test
    fun aNewIdUserLeavingMidCheckGetsNoBindPageAndOnceBoundLogsInStraightAway() {
        installIdApp()
        loginScreen()
        Phone.click(R.id.netIdCardAuth)
        // The first answer arrives after the user has left, so no bind page may open. The second,
        // with the same ID data id-21, must lead to it.
        idAppAnswers("C0000000", "id-21", leave = true)
        assertTrue(Phone.activities.none { it is BindPhoneActivity })
        Phone.click(R.id.netIdCardAuth)
        idAppAnswers("C0000000", "id-21")
        bindPhone("13800000021")
        assertEquals("13800000021", user()?.account)
        assertTrue(user()!!.certId.isNotEmpty())

        logOutToLogin()
        Phone.click(R.id.netIdCardAuth)
        idAppAnswers("C0000000", "id-21")
        Phone.until { Phone.top() is MainActivity }
        assertEquals("13800000021", user()?.account)
    }

    @Test
    fun withoutTheIdAppOrWithItsFailureTheLoginSaysSo() {
        loginScreen()
        // With no ID app installed the click only toasts and starts an ACTION_VIEW intent, which
        // is read back from the activity's shadow.
        Phone.top().findViewById<View>(R.id.netIdCardAuth).performClick()
        assertEquals("未查询到国家网络身份认证App信息，请前往浏览器安装国家网络身份认证App", toast())
        assertEquals(Intent.ACTION_VIEW, shadowOf(Phone.top()).nextStartedActivity.action)

        installIdApp()
        Phone.run(1)
        Phone.click(R.id.netIdCardAuth)
        idAppAnswers("C0000001", desc = "用户取消认证")
        assertEquals("用户取消认证", toast())
        assertTrue(Phone.top() is LoginActivity)
        assertNull(user())
    }

    @Test
    fun theAccountPageUnbindsAndBindsWeChat() {
        weChatUser("13800000022", "wx-22")
        accountPage()
        assertEquals("解除微信绑定", text(R.id.bindWeChat))
        Phone.click(R.id.bindWeChat)
        assertTrue(Phone.texts().contains("是否解除绑定?"))
        clickText("确定")
        Phone.until { text(R.id.bindWeChat) == "绑定微信" }
        // The server's record, not only the button text, must lose the WeChat id after unbinding.
        assertEquals("", serverUser().weChatId)

        Phone.run(1)
        Phone.click(R.id.bindWeChat)
        // Rebinding uses a new code, wx-22b, so the check compares the app's id with the server's
        // rather than with a fixed value.
        weChatAnswers("wx-22b")
        Phone.until { Phone.top() is UserAccountActivity && text(R.id.bindWeChat) == "解除微信绑定" }
        assertEquals(user()!!.weChatId, serverUser().weChatId)
    }

    @Test
    fun theAccountPageBindsAndUnbindsTheId() {
        installIdApp()
        weChatUser("13800000023", "wx-23")
        accountPage()
        assertEquals("国家网络身份绑定", text(R.id.bindNetIdCard))
        Phone.click(R.id.bindNetIdCard)
        idAppAnswers("C0000000", "id-23")
        Phone.until { Phone.top() is UserAccountActivity && text(R.id.bindNetIdCard) == "国家网络身份解绑" }
        assertEquals(user()!!.certId, serverUser().certId)

        Phone.click(R.id.bindNetIdCard)
        clickText("确定")
        Phone.until { text(R.id.bindNetIdCard) == "国家网络身份绑定" }
        assertEquals("", serverUser().certId)
    }

    @Test
    fun changingThePhoneAndCancellingTheAccountOpenTheirPages() {
        weChatUser("13800000024", "wx-24")
        accountPage()
        // Each pair is a button id and the page path its web page must carry. The check passes if
        // any intent extra's text contains the path, so the extra's key does not matter.
        for ((id, page) in listOf(R.id.tv_change_phone to "pages/modifyMobile/safetyVerification", R.id.tv_cancellation to "pages/myInfo/cancellation")) {
            Phone.click(id)
            val web = Phone.until { Phone.top() !is UserAccountActivity }
            assertTrue(web.intent.extras!!.keySet().any { "${web.intent.extras!!.get(it)}".contains(page) })
            // Finishing the web page returns to the account page before the next button is tried.
            web.finish()
            Phone.until { Phone.top() is UserAccountActivity }
        }
    }
}
