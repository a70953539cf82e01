/*
 * Tests the home tab against the stub server's content: what it shows, where items lead, read
 * marking of news, login and camera prompts, the activity popup, grey mode of the tab bar, and the
 * empty, loading and error states of a news column. home() starts the main screen, optionally with
 * a member logged in, and waits for the first headline before returning the HomeFragment view.
 * Pages are read back with opened(). Server content changed with setContent is reset in finally
 * blocks, so later tests see the defaults again.
 */
package com.dalmevel.sx.union

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import cn.bertsir.zbar.QrManager
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.module.home_tab.home.HomeActivityPop
import com.dalmevel.sx.union.module.home_tab.home.HomeFragment
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.utils.PermissionUtils
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    /** The main screen with the home tab loaded. */
    private fun home(user: Boolean = false): View {
        // account() logs a member in through the API; with user false no user is stored and the
        // home shows its logged-out state.
        val home = main(user = if (user) account("13900000001") else null).page<HomeFragment>()
        Phone.until { "市总工会召开年度工作会议" in texts(home) }
        return home
    }

    /**
     * Reads View's private mLayerPaint by reflection and compares its color filter with a
     * zero-saturation matrix. With no paint, or a filter of another kind, the matrix stays the
     * identity, which differs from the grey one, so the result is false.
     */
    private fun grey(view: View): Boolean {
        val paint = View::class.java.getDeclaredField("mLayerPaint").apply { isAccessible = true }.get(view) as Paint?
        val m = ColorMatrix().also { (paint?.colorFilter as? ColorMatrixColorFilter)?.getColorMatrix(it) }
        return m.array.contentEquals(ColorMatrix().apply { setSaturation(0f) }.array)
    }

    @Test
    fun homeShowsTheServersBannersColumnsActivitiesAndNews() {
        val home = home()
        for (text in listOf("劳模风采", "会员认证", "法律援助", "职工健步走", "全省职工技能大赛启动", "工会动态", "政策解读", "职工技能大赛决赛掠影", "劳模工作室走进社区"))
            // The text is also the assertion message, so a failure names the missing item.
            assertTrue(text, text in texts(home))
        tap(home, "政策解读")
        // Switching to the second column replaces the list with that column's news.
        Phone.until { "新版职工互助保障办法解读" in texts(home) && "困难职工帮扶政策问答" in texts(home) }
    }

    @Test
    fun homeItemsOpenTheirPages() {
        val home = home()
        tap(home, "法律援助")
        assertTrue(opened().contains("pages/legal/index"))
        Phone.clickOn(home.findViewById<RecyclerView>(R.id.home_activity_column_rv)[0])
        assertTrue(opened().contains("subPackages/map/index"))
        tap(home, "全省职工技能大赛启动")
        assertTrue(opened().contains("pages/news/detail?id=n1"))
        tap(home, "劳模风采")
        assertTrue(opened().contains("pages/news/detail?id=n1"))
        tap(home, "全部活动")
        assertTrue(opened().contains("pages/activity/index"))
        // Passes once any analytics record of this business type reaches the server from the taps
        // above.
        recorded("热门活动")
    }

    @Test
    fun aNewsItemOpensTheArticleAndIsGreyedAsRead() {
        val home = home()
        tap(home, "劳模工作室走进社区")
        assertTrue(opened().contains("pages/news/detail?id=i3"))
        // Read news ids are kept in the information_status string; the read title turns #999999
        // while an unread one stays #333333.
        assertTrue(KeyValueStore.getStringValue("information_status")!!.contains("i3"))
        fun title(t: String) = views(home).first { it is TextView && it.text.toString() == t } as TextView
        assertEquals(Color.parseColor("#999999"), title("劳模工作室走进社区").currentTextColor)
        assertEquals(Color.parseColor("#333333"), title("市总工会召开年度工作会议").currentTextColor)
    }

    @Test
    fun searchOpensTheSearchPage() {
        Phone.clickOn(home().findViewById(R.id.home_search_tv))
        assertTrue(opened().contains("pages/search/index"))
    }

    @Test
    fun pointsOpenTheMembersPointsPage() {
        Phone.clickOn(home(user = true).findViewById(R.id.home_point_iv))
        assertTrue(opened().contains("pages/points/index"))
    }

    @Test
    fun myStationOpensTheStationOfTheMembersOrganisation() {
        Phone.clickOn(home(user = true).findViewById(R.id.home_org_iv))
        assertTrue(opened().contains("pages/station/index?orgId=D0"))
    }

    @Test
    fun messagesOpenTheMessagePage() {
        Phone.clickOn(home(user = true).findViewById(R.id.home_msg_iv))
        assertTrue(opened().contains("pages/message/index"))
    }

    @Test
    fun scanAsksForTheCameraThenOpensTheScannedPage() {
        val home = home(user = true)
        Phone.clickOn(home.findViewById(R.id.home_scan_iv))
        // The first tap shows an explanation dialog; with no permissions granted, confirming it
        // ends in the no-camera toast.
        Phone.until { Phone.texts().any { it.startsWith("当您使用APP扫一扫时") } }
        tap(Phone.top().window.decorView, "确定")
        assertEquals("没有相机权限!", ShadowToast.getTextOfLatestToast())

        // Granting the camera set also grants the storage permissions for this SDK level;
        // setNextResult gives the scan a page URL on the test server, which then opens.
        shadowOf(App.getInstance()).grantPermissions(*PermissionUtils.CAMERA_PERMISSIONS)
        QrManager.setNextResult(Phone.server.baseUrl() + "pages/sign/index?id=s9")
        Phone.run(1) // the icon ignores taps within 0.5 s of the last
        Phone.clickOn(home.findViewById(R.id.home_scan_iv))
        assertTrue(opened().contains("pages/sign/index?id=s9"))
    }

    @Test
    fun theActivityPopupOpensItsPage() {
        home()
        // The popup is looked for among the top window's views rather than as a dialog.
        fun pop() = views(Phone.top().window.decorView).filterIsInstance<HomeActivityPop>().firstOrNull()
        Phone.until { pop() != null }
        Phone.clickOn(pop()!!.findViewById(R.id.sdv))
        assertTrue(opened().contains("pages/activity/sports?id=p1"))
    }

    @Test
    fun theGreyFlagGreysTheTabBarOnTheHomeTab() {
        // blackFlag 1 turns on grey mode; the tab bar is grey on the home tab, plain on tab 1, and
        // grey again after returning.
        Phone.server.setContent("blackFlag", "1")
        try {
            val main = main()
            Phone.until { grey(main.mainBottomLayout) }
            Phone.clickOn(main.indicator[1])
            Phone.until { !grey(main.mainBottomLayout) }
            Phone.clickOn(main.indicator[0])
            Phone.until { grey(main.mainBottomLayout) }
        } finally {
            Phone.server.setContent("blackFlag", null)
        }
    }

    @Test
    fun loggedOutEntriesThatNeedALoginAskForIt() {
        // Walking needs a login; with no user, the not-logged-in dialog appears and its confirm
        // opens LoginActivity.
        tap(home(), "职工健步走")
        Phone.until { "您还没有登录" in Phone.texts() }
        tap(Phone.top().window.decorView, "确定")
        Phone.until { Phone.top() is LoginActivity }
    }

    @Test
    fun aNewsColumnShowsTheEmptyPageForNoNewsLoadingWhileItLoadsAndTheErrorPageWhenItFails() {
        // With news reduced to key 1 holding an empty list, the first column shows the empty page
        // and the second column ends on the error page.
        Phone.server.setContent("news", """{"1": {"list": []}}""")
        try {
            val home = main().page<HomeFragment>()
            fun shown(id: Int) = views(home).any { it.id == id && it.isShown }
            Phone.until { shown(R.id.empty_ll) }
            // Holding the lock on Phone.server keeps its reply back while inside the block, so the
            // loading text can be checked with no error shown; once the block exits, the reply
            // leads to the error page.
            synchronized(Phone.server) { // the server answers once the column is seen loading
                tap(home, "政策解读")
                Phone.until { views(home).any { it is TextView && it.text.toString() == "加载中..." && it.isShown } && !shown(R.id.error_tv) }
            }
            Phone.until { shown(R.id.error_tv) }
        } finally {
            Phone.server.setContent("news", null)
        }
    }
}
