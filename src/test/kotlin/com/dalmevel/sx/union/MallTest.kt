/*
 * Drives the mall web screen under Robolectric. Each test signs a member in, starts the app
 * through Phone and taps the mall tab to reach ShoppingActivity, then works its WebView from the
 * test side. Pay links go straight to the WebView client's shouldOverrideUrlLoading. The page's
 * script bridge, registered as sxUnionObject, is called directly, as page script would call it.
 * Results are read back from toasts, the WebView shadow's last loaded URL or evaluated script, log
 * lines and the activity stack. Each check waits in Phone.until, which keeps running the looper
 * until the result shows up.
 */
package com.dalmevel.sx.union

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.angcyo.tablayout.DslTabLayout
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.weight.AgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MallTest {
    /**
     * When the test ends, every activity Phone opened is closed, so the next test's app starts
     * with no leftover windows being laid out.
     */
    @get:Rule val closesTheApp = Phone.closesTheApp
    private lateinit var mall: ShoppingActivity
    /**
     * The WebView is searched for afresh from the decor view on each read, so it follows whatever
     * WebView the screen holds at that moment. The !! makes the test fail at once if there is
     * none.
     */
    private val webView get() = findWebView(mall.window.decorView)!!
    /**
     * This is the object the activity registered for page script under that name. Calling its
     * methods here does what page JavaScript would do through the bridge.
     */
    private val page get() = shadowOf(webView).getJavascriptInterface("sxUnionObject") as ShoppingActivity.H5Interface

    /**
     * Depth-first search: a WebView returns itself, a ViewGroup returns the first match among its
     * children in index order, and any other view gives null.
     */
    private fun findWebView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /** A member, signed in, starts the app (agreement given before) and taps the mall tab. */
    private fun openMall(): ShoppingActivity {
        signIn("13900000001")
        // Storing the agreement key marks the first-run agreement as already accepted, so no
        // agreement dialog covers the main screen.
        KeyValueStore.putString(AgreementDialog.AGREEMENT_FIRST, AgreementDialog.AGREEMENT_FIRST)
        Phone.start()
        val main = Phone.until { Phone.top() is MainActivity }
        // Child 3 of the tab strip is the mall tab. clickOn runs the looper once, so the activity
        // the tap starts gets opened.
        Phone.clickOn(main.findViewById<DslTabLayout>(R.id.indicator).getChildAt(3))
        mall = Phone.until { Phone.top() is ShoppingActivity } as ShoppingActivity
        return mall
    }

    /**
     * Both URLs point at this test's server. The pay tests expect the screen to load nextUrl once
     * payment has ended.
     */
    private fun payJson(payType: String, method: String) =
        "{\"data\":\"order-1\",\"returnUrl\":\"${Phone.server.baseUrl()}order/done\",\"nextUrl\":\"${Phone.server.baseUrl()}order/wait\",\"payMethod\":\"$method\",\"payType\":\"$payType\"}"

    @Test
    fun theMallTabOpensTheShopWithTheMembersCode() {
        openMall()
        val url = shadowOf(webView).lastLoadedUrl
        // The code must be exactly 16 lowercase hex digits. The test/ path segment is optional, so
        // either server path layout passes.
        assertTrue(url, url.matches(Regex("${Phone.server.baseUrl()}(test/)?index.php/wap\\?from=out&code=[0-9a-f]{16}&appVersion=1.0.63")))
    }

    @Test
    fun aPayLinkGoesToUnionPayAndTheCancelIsShown() {
        openMall()
        // True here means the client took over the pay link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "${Phone.server.baseUrl()}pay?type=pay&data=" + Uri.encode(payJson("uninopay", "00"))))
        Phone.until { ShadowToast.getTextOfLatestToast() == "你已取消了本次订单的支付" }
        assertEquals("${Phone.server.baseUrl()}order/wait", shadowOf(webView).lastLoadedUrl)
        assertTrue(Phone.top() === mall)
    }

    @Test
    fun theBridgeAndTheIcbcPayAnswerUnpaid() {
        openMall()
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "yy://pay/1/" + Uri.encode(payJson("alipay", "01"))))
        Phone.until { ShadowToast.getTextOfLatestToast() == "支付失败" }
        // Resetting the toasts makes the next wait see a new failure toast from doPay, not the one
        // just shown.
        ShadowToast.reset()
        page.doPay("order-2", "${Phone.server.baseUrl()}order/done", "${Phone.server.baseUrl()}order/wait2", "01")
        Phone.until { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertEquals("${Phone.server.baseUrl()}order/wait2", shadowOf(webView).lastLoadedUrl)
        assertTrue(Phone.top() === mall)
    }

    @Test
    fun sharingTellsThePageThatItFailed() {
        openMall()
        page.doShare("好物推荐", "工会商城", "${Phone.server.baseUrl()}goods/1", "")
        Phone.click(R.id.share_circle_cl)
        // The exact script string is compared, quotes and the callback's spelling included, so any
        // change to the callback format fails here.
        Phone.until { shadowOf(webView).lastEvaluatedJavascript == "navtiveCallback(\"2\",\"false\")" }
    }

    @Test
    fun customerServiceGetsTheProductCard() {
        openMall()
        page.callCustomerService("{\"title\":\"工会定制保温杯\",\"desc\":\"304不锈钢\",\"picture\":\"\",\"url\":\"goods-1\"}")
        // The text that is not JSON must add nothing: the log must then hold exactly the one line
        // written for the valid card.
        page.callCustomerService("not json")
        assertEquals(listOf("no chat service here: 在线客服 from 工会定制保温杯, product card 工会定制保温杯 goods-1"),
            ShadowLog.getLogsForTag("Unicorn").map { it.msg })
    }

    @Test
    fun theSessionHelpersKeepTheTokenAndTheBackButtonCloses() {
        openMall()
        val token = App.getInstance().getToken()
        assertTrue(page.isLogin())
        assertEquals(token, page.getLoginToken())
        // Reporting a page start on another host must make getLoginToken return an empty string
        // for that page.
        shadowOf(webView).webViewClient.onPageStarted(webView, "https://elsewhere.example/", null)
        assertEquals("a page of another site gets no token", "", page.getLoginToken())
        page.updateUserInfo("{\"account\":\"13900000001\",\"nickname\":\"老张\"}")
        // Updating the user info must change the nickname and leave the stored token as it was.
        assertEquals("老张" to token, App.getInstance().getCurrentUser()!!.nickname to App.getInstance().getToken())
        onBridgeThread { page.setTitle("工会商城精选好物") }
        assertTrue(Phone.texts().contains("工会商城精选好物"))
        Phone.click(R.id.title_iv_back)
        // The back button must finish the mall screen, so some other activity is on top once it
        // has gone.
        assertTrue(mall.isFinishing)
        assertFalse(Phone.top() is ShoppingActivity)
    }
}
