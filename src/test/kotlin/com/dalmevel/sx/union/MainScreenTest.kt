/*
 * Holds the top-level helpers the UI tests share, and the main-screen tests: tab bar,
 * back-to-exit, user refresh, services, My tab, mall, deep links, push messages and the member
 * card. account() creates and logs in an account by calling ApiService directly. main() starts
 * through the splash, and the view helpers walk the view tree to find texts and tap them. opened()
 * finishes the ShoppingActivity it waits for and returns its url extra, so one test can check many
 * pages in a row. recorded() waits until an analytics record of a business type reaches the
 * server.
 */
package com.dalmevel.sx.union

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.get
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.MyFragment
import com.dalmevel.sx.union.module.home_tab.my.SettingActivity
import com.dalmevel.sx.union.module.home_tab.my.ShowVipInfoActivity
import com.dalmevel.sx.union.module.home_tab.service.ServiceFragment
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.network.ApiService
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** An account on the server (13900000001 is a member there), logged in: its user with the session token. */
internal fun account(phone: String): UserInfo = runBlocking {
    Phone.server
    val api = RetrofitClient.createService(ApiService::class.java)
    fun body(vararg p: Pair<String, String>) = MyUtils.buildJsonBody(hashMapOf(*p))
    // The API takes the password as the MD5 of the plain password followed by a salt string; the
    // deep-link test types the plain Passw0rd! into the form and reaches this same account.
    val password = Md5Utils.md5("Passw0rd!" + "PASSWORD_SALT")
    api.sendUserAuthCode(body("mobile" to phone, "type" to "0"))
    // runCatching ignores a failed register, so an account that already exists still gets to the
    // login.
    runCatching { api.register(body("account" to phone, "code" to Phone.server.lastSmsCode(phone), "password" to password)) }
    // data!! throws if the login fails; the token comes back beside userInfo and is set on the
    // parsed user.
    val d = api.login(body("mobile" to phone, "password" to password, "registrationId" to "")).data!!
    Gson().fromJson(d["userInfo"], UserInfo::class.java).apply { token = d["token"].asString }
}

/** Starts the app from the splash (agreement accepted, splash ad off) and returns the main screen. */
internal fun main(intent: Intent? = null, user: UserInfo? = null): MainActivity {
    KeyValueStore.putString("first_open_agreement", "first_open_agreement")
    KeyValueStore.putString("advert_switch", "0")
    // A user stored before the start makes the app start logged in.
    user?.let { App.getInstance().setUserInfo(it) }
    // The activities present beforehand are remembered, so the wait ends only on a MainActivity
    // created by this start and not on one left from an earlier call.
    val old = Phone.activities.toList()
    Phone.start(intent)
    Phone.until { Phone.activities.any { it is MainActivity && it !in old } }
    return Phone.activities.last { it is MainActivity } as MainActivity
}

/**
 * first throws if no fragment of type F exists yet, and requireView throws if that fragment has no
 * view.
 */
internal inline fun <reified F : Fragment> MainActivity.page(): View =
    supportFragmentManager.fragments.first { it is F }.requireView()

/**
 * Returns a depth-first, pre-order list of the view and all its descendants; a plain View yields
 * only itself.
 */
internal fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

internal fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

/** Taps the list item (or the view) showing [text] under [root]. */
internal fun tap(root: View, text: String) {
    // When no TextView matches exactly, the error lists the texts that were seen.
    var v: View = views(root).firstOrNull { it is TextView && it.text.toString() == text } ?: throw AssertionError("no '$text' in ${texts(root)}")
    // Climbs from the text to the first ancestor with a click listener, stopping at a direct child
    // of a RecyclerView so list items get the click, or at the root.
    while (v.parent is View && v.parent !is RecyclerView && !v.hasOnClickListeners()) v = v.parent as View
    Phone.clickOn(v)
}

/** The URL of the page opened (every page opens in ShoppingActivity), then back from it. */
internal fun opened(): String {
    // Finishing the page lets a later call wait for the next ShoppingActivity instead of matching
    // this one again; !! throws if the page has no url extra.
    val page = Phone.until { Phone.top() is ShoppingActivity }
    page.finish()
    return page.intent.getStringExtra("url")!!
}

/**
 * Matches any record with this businessType, so a record from an earlier tap in the same test also
 * satisfies it.
 */
internal fun recorded(type: String) = Phone.until { Phone.server.analyticsRecords().any { it["businessType"].asString == type } }

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    private fun back(main: MainActivity) {
        // A down and an up event together form one full back press.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun mainScreenShowsItsTabBarOffersTheUpdateAndExitsOnASecondBack() {
        val main = main()
        // There are five tabs; index 2, the centre map button, and index 3, the mall, open pages
        // instead of switching the pager, as later tests show.
        assertEquals(5, main.indicator.childCount)
        assertEquals(View.VISIBLE, main.mainBottomLayout.visibility)
        // The update dialog shows the server's version; it is dismissed so that the back presses
        // reach the activity.
        Phone.until { Phone.dialog()?.let { "版本号 V1.0.64" in Phone.texts() } == true }
        Phone.dialog()!!.dismiss()

        // The first back only shows the press-again toast; the second one finishes the activity.
        back(main)
        assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun eachTabOpensItsPageAndTheTabBarStays() {
        val main = main()
        Phone.clickOn(main.indicator[1])
        assertEquals(1, main.vp.currentItem)
        Phone.until { "普惠服务" in texts(main.page<ServiceFragment>()) }
        Phone.clickOn(main.indicator[4])
        assertEquals(4, main.vp.currentItem)
        Phone.until { "我的订单" in texts(main.page<MyFragment>()) }
        assertTrue(main.indicator.isShown)
        Phone.clickOn(main.indicator[0])
        assertEquals(0, main.vp.currentItem)
    }

    @Test
    fun startRefreshesTheStoredUserAndKeepsItsToken() {
        // memberInfo is cleared on the stored user, so a filled-in value afterwards can only come
        // from the refresh at start.
        val user = account("13900000001").apply { memberInfo = null }
        main(user = user)
        Phone.until { App.getInstance().getCurrentUser()?.memberInfo != null }
        assertEquals("城东区工会", App.getInstance().getCurrentUser()!!.memberInfo!!.deptName)
        assertEquals(user.token, App.getInstance().getToken())
    }

    @Test
    fun aServiceTapRecordsItAndOpensItsPage() {
        val main = main()
        Phone.clickOn(main.indicator[1])
        Phone.until { "法律援助" in texts(main.page<ServiceFragment>()) }
        tap(main.page<ServiceFragment>(), "法律援助")
        assertTrue(opened().contains("pages/legal/index"))
        recorded("法律援助")
    }

    @Test
    fun theAppMayBeLeftRightAfterAScrollOfALongServicesList() {
        // Eight groups with one item each make a list long enough to scroll by 300 px.
        Phone.server.setContent("service", "[" + List(8) { """{"name": "服务$it", "children": [{"id": "s$it", "name": "项目$it", "logo": "", "url": "", "loginFlag": 0, "itemFlag": 0, "type": 1}]}""" }.joinToString() + "]")
        val main = main()
        Phone.clickOn(main.indicator[1])
        Phone.until { "项目0" in texts(main.page<ServiceFragment>()) }
        main.findViewById<RecyclerView>(R.id.service_column_rv).scrollBy(0, 300)
        // Closing right after the scroll and idling the looper for a second must not throw, with
        // pending scroll work running after the activity is gone.
        Phone.close(main)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    @Test
    fun myTabShowsTheMemberAndOpensItsEntries() {
        val main = main(user = account("13900000001"))
        Phone.clickOn(main.indicator[4])
        val my = main.page<MyFragment>()
        Phone.until { "城东区工会会员" in texts(my) && "张三" in texts(my) && "设置" in texts(my) }
        tap(my, "意见反馈")
        assertTrue(opened().contains("pages/feedback/index"))
        tap(my, "设置")
        Phone.until { Phone.top() is SettingActivity }
    }

    @Test
    fun centreButtonRecordsAndOpensTheServiceMap() {
        val main = main()
        Phone.clickOn(main.indicator[2])
        assertTrue(opened().contains("subPackages/map/index"))
        recorded("服务地图")
    }

    @Test
    fun mallTabOpensTheMallWithTheShopCodeForAMember() {
        val main = main(user = account("13900000001"))
        Phone.clickOn(main.indicator[3])
        val url = opened()
        // The mall URL carries from=out and a word-character shop code followed by more
        // parameters; the pager stays on tab 0 because the mall opens as a separate page.
        assertTrue(url, Regex("index\\.php/wap\\?from=out&code=\\w+&").containsMatchIn(url))
        assertEquals(0, main.vp.currentItem)
        recorded("商城")
    }

    @Test
    fun aDeepLinkAsksToLogInAndOpensItsPageAfterTheLogin() {
        // login_flag=1 marks the link as needing a login; jump_url is the encoded page on the test
        // server.
        val link = Uri.parse("sxunion://open?title=%E6%B4%BB%E5%8A%A8&login_flag=1&jump_url=" + Uri.encode(Phone.server.baseUrl() + "pages/activity/index"))
        val main = main(Intent(Intent.ACTION_VIEW, link).setClass(app, SplashActivity::class.java))
        Phone.until { "您还没有登录" in Phone.texts() }
        tap(main.window.decorView, "确定")
        val login = Phone.until { Phone.top() is LoginActivity }
        // account() logs in with an empty registrationId, so this device is registered separately
        // below through checkDevice with the app's registerKey and a code from sendAlterAuthCode.
        account("13800000101")
        // the device this app registered is checked, so the login needs no SMS step
        runBlocking {
            val api = RetrofitClient.createService(ApiService::class.java)
            api.sendAlterAuthCode(MyUtils.buildJsonBody(hashMapOf("mobile" to "13800000101", "type" to "1")))
            api.checkDevice(MyUtils.buildJsonBody(hashMapOf("mobile" to "13800000101", "code" to Phone.server.lastSmsCode("13800000101"), "registrationId" to App.getInstance().registerKey)))
        }
        login.findViewById<TextView>(R.id.et_phone).text = "13800000101"
        login.findViewById<TextView>(R.id.et_pwd).text = "Passw0rd!"
        Phone.click(R.id.login_btn)
        Phone.until { login.isFinishing }
        // receiveResult hands the login's result code to the main activity as the answer to its
        // start for result, after which the link's page opens.
        shadowOf(main).receiveResult(login.intent, shadowOf(login).resultCode, null)
        assertTrue(opened().contains("pages/activity/index"))
    }

    @Test
    fun pushDataOpensItsPage() {
        KeyValueStore.putString("first_open_agreement", "first_open_agreement")
        Phone.server
        // The extras are JSON inside JSON: the value of extrasKey is itself an escaped object with
        // type, title and url.
        val extras = """{"extrasKey":"{\"type\":\"1\",\"title\":\"通知\",\"url\":\"${Phone.server.baseUrl()}pages/news/detail?id=n9\"}"}"""
        // The broadcast imitates a JPush notification-opened message for this package; after the
        // looper idles, the activity the receiver asked to start is launched explicitly.
        app.sendBroadcast(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.packageName).addCategory(app.packageName)
            .putExtra("type", "notification_opened").putExtra("extras", extras))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Phone.start(shadowOf(app).nextStartedActivity)
        assertTrue(opened().contains("pages/news/detail?id=n9"))
    }

    @Test
    fun mallAndDeepLinksCheckLoginAndMembership() {
        // Covers several cases in one run: no user, a user who is not a member, a link needing
        // membership, and links without login_flag to this server and to another host.
        var main = main()
        Phone.clickOn(main.indicator[3])
        Phone.until { "您还没有登录" in Phone.texts() }
        tap(main.window.decorView, "确定")
        Phone.until { Phone.top() is LoginActivity }

        main = main(user = account("13800000102"))
        Phone.clickOn(main.indicator[3])
        Phone.until { "您尚未认证会员,请前往认证!" in Phone.texts() }

        // login_flag=2 asks for membership; confirming the prompt opens the certification page in
        // NewsDetailActivity.
        val link = Uri.parse("sxunion://open?login_flag=2&jump_url=" + Uri.encode(Phone.server.baseUrl() + "pages/vip/index"))
        main(Intent(Intent.ACTION_VIEW, link).setClass(app, SplashActivity::class.java))
        Phone.until { "您尚未认证会员,请前往认证!" in Phone.texts() }
        tap(Phone.top().window.decorView, "确定")
        Phone.until { Phone.top() is NewsDetailActivity }
        assertTrue(Phone.top().intent.getStringExtra("news_url")!!.contains("memberCertification"))

        val open = Uri.parse("sxunion://open?jump_url=" + Uri.encode(Phone.server.baseUrl() + "pages/open/index"))
        main(Intent(Intent.ACTION_VIEW, open).setClass(app, SplashActivity::class.java))
        assertTrue(opened().contains("pages/open/index"))

        val elsewhere = Uri.parse("sxunion://open?jump_url=" + Uri.encode("https://elsewhere.example/pages/open/index"))
        main(Intent(Intent.ACTION_VIEW, elsewhere).setClass(app, SplashActivity::class.java))
        // Phone.run(1) gives a link to another host time to open something, and it must not.
        Phone.run(1)
        assertFalse("a page of another site opens from no link", Phone.top() is ShoppingActivity)
    }

    @Test
    fun memberCardShowsTheCardAndOpensItsBankPages() {
        // ShowVipInfoActivity is started directly with a member logged in, without going through
        // the main screen.
        App.getInstance().setUserInfo(account("13900000001"))
        Phone.start(Intent(app, ShowVipInfoActivity::class.java))
        Phone.until { "服务卡号：6200000000000001" in Phone.texts() }
        assertTrue("城东区工会会员" in Phone.texts())
        tap(Phone.top().window.decorView, "账户信息")
        assertTrue(opened().contains("bank/accountInfo?stationCard=6200000000000001"))
        recorded("会员服务卡")
    }

    @Test
    fun myTabLoggedOutOffersTheLogin() {
        val main = main()
        Phone.clickOn(main.indicator[4])
        val my = main.page<MyFragment>()
        // Logged out, the My page's login entry is visible and leads to LoginActivity.
        assertEquals(View.VISIBLE, my.findViewById<View>(R.id.my_login_tv).visibility)
        Phone.clickOn(my.findViewById(R.id.my_login_tv))
        Phone.until { Phone.top() is LoginActivity }
    }
}
