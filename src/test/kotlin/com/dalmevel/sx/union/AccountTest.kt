/*
 * Drives the account flows end to end under Robolectric against the test server behind Phone:
 * registration, login with a device SMS check, member certification, password reset and change,
 * logout, user refresh, token expiry and form validation. The private helpers build on each other.
 * startApp accepts the agreement, loginScreen opens login from the My tab, register and logIn fill
 * the forms, and passDeviceCheck answers the SMS dialog. Each SMS code is read from the server
 * after a send, so a helper waits for a new code before typing it. Each test uses its own phone
 * number.
 */
package com.dalmevel.sx.union

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.angcyo.tablayout.DslTabLayout
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.dialog.CutTimeDialog
import com.dalmevel.sx.union.dialog.PhoneCodeDialog
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.SettingActivity
import com.dalmevel.sx.union.module.home_tab.my.UserAccountActivity
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.login.RegisterForgetActivity
import com.dalmevel.sx.union.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    /**
     * Nine characters with a capital, digits and a symbol; the validation test shows an
     * all-lowercase eight-letter password being refused.
     */
    private val pwd = "Abc12345!"

    /**
     * Both look views up on whatever activity is on top, so they reach only the screen in front at
     * the moment of the call.
     */
    private fun type(id: Int, text: String) = Phone.top().findViewById<EditText>(id).setText(text)
    private fun text(id: Int) = Phone.top().findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Null when no user is logged in, which the logout and expiry tests assert.
     */
    private fun user() = App.getInstance().getCurrentUser()


    /**
     * Ticks the first-run agreement box and confirms it, then waits for MainActivity.
     */
    private fun startApp() {
        Phone.start()
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        Phone.until { Phone.top() is MainActivity }
    }

    private fun myTab() {
        // Child 4 of the tab bar is the fifth tab, the My page; Phone.run(1) gives its page time
        // to load.
        Phone.clickOn(Phone.top().findViewById<DslTabLayout>(R.id.indicator).getChildAt(4))
        Phone.run(1)
    }

    private fun loginScreen() {
        startApp()
        myTab()
        Phone.click(R.id.my_login_tv)
        Phone.until { Phone.top() is LoginActivity }
    }

    private fun sms(phone: String, send: () -> Unit): String {
        // The code from before the send is kept, so the wait ends only on a newly issued code and
        // not on one left from an earlier send.
        val before = Phone.server.lastSmsCode(phone)
        send()
        Phone.until { Phone.server.lastSmsCode(phone) != before }
        return Phone.server.lastSmsCode(phone)
    }

    /** Fills the register / forgotten / change password screen and submits it. */
    private fun submitPasswordForm(phone: String, password: String) {
        type(R.id.et_phone, phone)
        // The code field takes the code the server just sent for this phone, which is obtained by
        // tapping tv_get_code inside sms.
        type(R.id.et_code, sms(phone) { Phone.click(R.id.tv_get_code) })
        type(R.id.et_pwd, password)
        type(R.id.et_confirm_pwd, password)
        Phone.click(R.id.register_btn)
        // The form closes on success; waiting for it to leave the top keeps the next step off a
        // stale screen.
        Phone.until { Phone.top() !is RegisterForgetActivity }
    }

    private fun register(phone: String) {
        Phone.click(R.id.login_register)
        Phone.until { Phone.top() is RegisterForgetActivity }
        // cb is the agreement box on the register form; without it the form stops with the
        // agreement toast, as the validation test checks.
        Phone.click(R.id.cb)
        submitPasswordForm(phone, pwd)
    }

    private fun logIn(phone: String, password: String = pwd) {
        type(R.id.et_phone, phone)
        type(R.id.et_pwd, password)
        Phone.click(R.id.login_btn)
        // There is no wait on a condition here, because the next screen differs by case: the
        // device-check dialog, the certification dialog, the main screen or an error toast.
        Phone.run(1)
    }

    private fun passDeviceCheck(phone: String) {
        // A phone the server does not yet know as a device gets PhoneCodeDialog, and its code
        // comes from a separate send button inside the dialog.
        Phone.until { Phone.dialog() is PhoneCodeDialog }
        Phone.dialog()!!.findViewById<EditText>(R.id.dialog_et_code).setText(sms(phone) { Phone.click(R.id.dialog_tv_get_code) })
        Phone.click(R.id.dialog_bt)
    }

    /** A registered user logged in on this phone, back on the main screen. */
    private fun loggedIn(phone: String) {
        loginScreen()
        register(phone)
        logIn(phone)
        passDeviceCheck(phone)
        Phone.until { Phone.top() is MainActivity }
    }

    /** Clicks [id] again once its 800 ms lock against repeated clicks has passed. */
    private fun clickAgain(id: Int) = Phone.run(1).also { Phone.click(id) }

    private fun settings() {
        myTab()
        // The settings entry is the last item of the My list, so the test waits until the adapter
        // has items.
        val list = Phone.top().findViewById<RecyclerView>(R.id.my_rv)
        Phone.until { list.adapter!!.itemCount > 0 }
        // Measuring and laying out with a fixed 1080 by 5000 box makes the RecyclerView create its
        // item views, since getChildAt finds none in an unlaid list; the tall height lets the last
        // item be laid out too.
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        Phone.clickOn(list.getChildAt(list.adapter!!.itemCount - 1))
        Phone.until { Phone.top() is SettingActivity }
    }

    @Test
    fun registerWithTheIssuedCodeFillsInThePhoneToLogIn() {
        loginScreen()
        register("13800000010")
        assertEquals("注册成功", toast())
        assertEquals("13800000010", text(R.id.et_phone))
    }

    @Test
    fun logInOnANewDeviceChecksTheSmsCodeThenTheMyTabShowsTheMember() {
        // A java.util.logging handler on the okhttp3.OkHttpClient logger collects its messages
        // during login, so the token check below also covers them.
        val okHttpLog = mutableListOf<String>()
        val okHttp = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient")
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { okHttpLog += record.message }
            override fun flush() {}
            override fun close() {}
        }
        okHttp.addHandler(handler)
        // finally removes the handler even if the login fails, so it does not outlive this test.
        try { loggedIn("13900000001") } finally { okHttp.removeHandler(handler) }
        // a release build (not debuggable) writes no token to the device log
        val token = App.getInstance().getToken()
        // The isNotEmpty check stops an empty token from passing trivially, since every line
        // contains the empty string; after that, no captured OkHttp or Robolectric log line may
        // contain the token.
        assertTrue(token.isNotEmpty() && (okHttpLog + ShadowLog.getLogs().map { it.msg }).none { token in it })
        // The logged-in user is also kept under cache_user_key, which the logout and expiry tests
        // expect to be cleared.
        assertEquals("13900000001", (KeyValueStore.getObject("cache_user_key") as UserInfo).account)
        myTab()
        assertEquals("张三", text(R.id.my_name))
        assertEquals("城东区工会会员", text(R.id.my_dept_name))
    }

    @Test
    fun thePushRegistrationIsTheDeviceSoTheNextLogInSkipsTheCheck() {
        loggedIn("13800000011")
        // The push registration key must be non-empty and stored as push_register_key.
        assertTrue(App.getInstance().registerKey.isNotEmpty())
        assertEquals(KeyValueStore.getString("push_register_key", ""), App.getInstance().registerKey)
        // Clearing the user and reopening LoginActivity leads straight to the main screen with no
        // device dialog, because this registration key already passed the check.
        App.getInstance().setUserInfo(null)
        Phone.start(Intent(App.getInstance(), LoginActivity::class.java))
        logIn("13800000011")
        Phone.until { Phone.top() is MainActivity }
        assertEquals("13800000011", user()?.account)
    }

    @Test
    fun aMemberCertifiesAfterLogInOrSkipsAndIsLoggedInEitherWay() {
        loginScreen()
        register("13900000002")
        logIn("13900000002")
        passDeviceCheck("13900000002")
        // The certification dialog appears after the device check, and its text shows the member's
        // name taken from the server.
        Phone.until { Phone.dialog() is CutTimeDialog }
        assertTrue(Phone.texts().contains("姓名：李四"))
        Phone.click(R.id.dialog_cancel_bt)
        // Cancel is ignored for the first five seconds; Phone.run(6) waits past that lock.
        assertTrue("locked for 5 s", Phone.dialog() is CutTimeDialog)
        Phone.run(6)
        Phone.click(R.id.dialog_cancel_bt)
        Phone.until { Phone.top() is MainActivity }
        assertEquals("13900000002", user()?.account)

        // In the second round the phone is already a known device, so the login needs no SMS step,
        // and this time certification is accepted with dialog_ok_bt.
        App.getInstance().setUserInfo(null)
        Phone.start(Intent(App.getInstance(), LoginActivity::class.java))
        logIn("13900000002")
        Phone.until { Phone.dialog() is CutTimeDialog }
        Phone.run(6)
        Phone.click(R.id.dialog_ok_bt)
        Phone.until { Phone.top() is MainActivity }
        assertEquals("认证成功", toast())
        assertEquals("13900000002", user()?.account)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheSmsCode() {
        loginScreen()
        register("13800000012")
        Phone.click(R.id.login_forget)
        Phone.until { Phone.top() is RegisterForgetActivity }
        // RegisterForgetActivity serves registration, forgotten passwords and password changes;
        // its title text shows which mode opened it.
        assertTrue(Phone.texts().contains("忘记密码"))
        submitPasswordForm("13800000012", "Xyz98765!")
        assertEquals("密码修改成功", toast())
        logIn("13800000012", "Xyz98765!")
        // The device check is still needed here, because this account has not logged in on this
        // phone before the reset.
        passDeviceCheck("13800000012")
        Phone.until { Phone.top() is MainActivity }
        assertEquals("13800000012", user()?.account)
    }

    @Test
    fun aLoggedInUserChangesThePasswordAndLogsInWithTheNewOne() {
        loggedIn("13800000013")
        settings()
        Phone.click(R.id.view_account)
        Phone.until { Phone.top() is UserAccountActivity }
        Phone.click(R.id.tv_update_pw)
        Phone.until { Phone.top() is RegisterForgetActivity }
        assertTrue(Phone.texts().contains("修改密码"))
        submitPasswordForm("13800000013", "New12345!")
        assertEquals("密码修改成功", toast())
        Phone.start(Intent(App.getInstance(), LoginActivity::class.java))
        // The old password must now be refused with the wrong-credentials toast before the new one
        // is let in.
        logIn("13800000013", pwd)
        Phone.until { toast() == "账号或密码错误" }
        logIn("13800000013", "New12345!")
        Phone.until { Phone.top() !is LoginActivity }
    }

    @Test
    fun logOutForgetsTheStoredUser() {
        loggedIn("13800000014")
        settings()
        Phone.click(R.id.exit_btn)
        assertTrue(Phone.texts().contains("确认退出登录?"))
        // The confirm button of the logout dialog is found by its text.
        clickText("确定")
        Phone.until { Phone.top() is MainActivity }
        assertNull(user())
        assertNull("nothing to restore at the next start", KeyValueStore.getObject("cache_user_key"))
        // Back on the main screen, the My page shows the login entry again.
        assertTrue(Phone.top().findViewById<View>(R.id.my_login_tv).isShown)
    }

    @Test
    fun theUserRecordIsRefreshedFromTheServerKeepingTheToken() {
        loggedIn("13800000015")
        val token = App.getInstance().getToken()
        // The nickname is changed on the server directly through ApiService on the IO dispatcher,
        // and runBlocking waits for the call, so the restart sees the new value.
        runBlocking(Dispatchers.IO) {
            RetrofitClient.createService(ApiService::class.java).updateUser(MyUtils.buildJsonBody(hashMapOf("nickname" to "小王")))
        }
        // After the restart the app fetches the user again; the new nickname must show on screen
        // and in the cache while the token stays the same.
        Phone.start()
        Phone.until { Phone.top() is MainActivity }
        myTab()
        Phone.until { text(R.id.my_name) == "小王" }
        assertEquals("小王", (KeyValueStore.getObject("cache_user_key") as UserInfo).nickname)
        assertEquals(token, App.getInstance().getToken())
    }

    @Test
    fun anExpiredTokenLogsOut() {
        startApp()
        // A user is stored whose token the server rejects; opening the My tab makes a request with
        // it, and the app answers by logging out.
        App.getInstance().setUserInfo(UserInfo().apply { account = "13800000016"; token = "expired" })
        myTab()
        Phone.until { user() == null }
        assertEquals("用户信息已过期，请重新登录", toast())
        assertNull(KeyValueStore.getObject("cache_user_key"))
    }

    @Test
    fun theFormsCheckTheirFieldsBeforeAskingTheServer() {
        loginScreen()
        val button = Phone.top().findViewById<View>(R.id.login_btn)
        type(R.id.et_phone, "13800000017")
        // With only the phone number typed, the login button stays disabled.
        assertFalse(button.isEnabled)
        // A password that is too short is refused locally with a toast before any request is made.
        logIn("13800000017", "short")
        assertEquals("密码长度在8位以上", toast())
        logIn("13800000017", "Wrong1234!")
        Phone.until { toast() == "账号或密码错误" }

        Phone.click(R.id.login_register)
        Phone.until { Phone.top() is RegisterForgetActivity }
        Phone.click(R.id.tv_get_code)
        assertEquals("请输入您的手机号码", toast())
        // Ten digits starting with 2 are refused as a phone number.
        type(R.id.et_phone, "2380000001")
        // clickAgain waits out the click lock, since tv_get_code was just tapped.
        clickAgain(R.id.tv_get_code)
        assertEquals("请输入正确的手机号码", toast())
        type(R.id.et_phone, "13800000017")
        // The checks run in a fixed order: agreement, password rule, matching confirmation, then
        // the server's code check. Each step fixes one field so that the next toast appears,
        // ending with the wrong-code reply for 000000.
        type(R.id.et_code, "000000")
        type(R.id.et_pwd, "abcdefgh")
        type(R.id.et_confirm_pwd, "abcdefgh")
        Phone.click(R.id.register_btn)
        assertEquals("请勾选同意《用户服务协议》", toast())
        Phone.click(R.id.cb)
        clickAgain(R.id.register_btn)
        assertTrue(toast().startsWith("密码要求8-20位"))
        type(R.id.et_pwd, pwd)
        clickAgain(R.id.register_btn)
        assertEquals("两次密码输入不一致", toast())
        type(R.id.et_confirm_pwd, pwd)
        clickAgain(R.id.register_btn)
        Phone.until { toast() == "验证码错误" }
    }
}
