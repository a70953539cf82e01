/*
 * Covers the settings screen, reached through openMyTab and the settings text. The tests cover the
 * version check with its update dialog, the download and hand-off to the installer, and clearing
 * the cache. They also check switches whose values must survive reopening, and the rows that open
 * other pages. Some tests override the server's version answer with setContent. The @After hook
 * sets it back to null after each test, so no override carries into the next one.
 */
package com.dalmevel.sx.union

import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.module.home_tab.my.SettingActivity
import com.dalmevel.sx.union.module.home_tab.my.UserAccountActivity
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.module.splash.SplashAdActivity
import com.dalmevel.sx.union.module.version.VersionUpdateDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    @After
    fun serverVersionFromItsFile() = Phone.server.setContent("version", null)

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        val settings = openSettings()
        Phone.click(R.id.view_check)
        Phone.until { Phone.dialog() is VersionUpdateDialog }
        assertTrue(listOf("版本号 V1.0.64", "以后再说").all { it in Phone.texts() })
        Phone.click(R.id.tv_confirm)
        // No activity here handles the install intent, so it is seen only in Phone.started; an
        // ACTION_VIEW there marks the hand-off.
        Phone.until { Phone.started.any { it.action == Intent.ACTION_VIEW } }
        val install = Phone.started.last()
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI given to the installer must serve exactly the bytes of the APK file on
        // disk.
        assertArrayEquals(File("stubs/server/data/app.apk").readBytes(), settings.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun aForcedUpdateCannotBePutOffNoNewerVersionShowsTheServersMessageAndAFailedDownloadSaysSo() {
        // This answer sets forceUpdate 2 and a newer versionCode, with an APK URL whose download
        // must fail. The dialog must then offer no put-off button, ignore back and still be
        // showing after the failure.
        Phone.server.setContent("version", """{"app": {"forceUpdate": 2, "versionCode": 65, "versionName": "1.0.65", "detail": "", "url": "{base}files/missing.apk"}}""")
        val settings = Phone.start(Intent(App.getInstance(), SettingActivity::class.java))
        Phone.click(R.id.view_check)
        Phone.until { Phone.dialog() is VersionUpdateDialog }
        val dialog = Phone.dialog()!!
        assertFalse("以后再说" in Phone.texts())
        // Back is pressed on the dialog itself, and the dialog must still be showing afterwards.
        dialog.onBackPressed()
        Phone.click(R.id.tv_confirm)
        Phone.until { ShadowToast.getTextOfLatestToast() == "下载失败" }
        assertTrue(dialog.isShowing)

        dialog.dismiss()
        Phone.run(1)
        // A versionCode of 63 matches the appVersion 1.0.63 the app sends, so the check must end
        // in a toast with no dialog.
        Phone.server.setContent("version", """{"app": {"forceUpdate": 1, "versionCode": 63, "versionName": "1.0.63", "detail": "", "url": "{base}files/app.apk"}}""")
        Phone.clickOn(settings.findViewById(R.id.view_check))
        Phone.until { ShadowToast.getTextOfLatestToast() == "成功" }
        assertTrue(Phone.dialog() == null)
    }

    @Test
    fun clearingTheCacheEmptiesTheCacheFolder() {
        // 300 KiB in the cache folder makes the size label non-empty before clearing, so the later
        // empty label proves the clear.
        val file = File(App.getInstance().cacheDir, "page.bin").apply { writeBytes(ByteArray(300 * 1024)) }
        openSettings()
        Phone.until { Phone.top().findViewById<TextView>(R.id.tv_cache).text.isNotEmpty() }
        Phone.click(R.id.view_cache)
        Phone.until { Phone.top().findViewById<TextView>(R.id.tv_cache).text.isEmpty() }
        assertFalse(file.exists())
        assertEquals(0, App.getInstance().cacheDir.listFiles()!!.size)
    }

    @Test
    fun theSplashAdSwitchIsKeptAcrossARestart() {
        openSettings()
        // Waits until an ad file is present, so the ad screen's later absence comes from the
        // switch and not from having no ad.
        Phone.until { File(App.getInstance().filesDir, "sx_ad").listFiles()?.isNotEmpty() == true }
        Phone.click(R.id.adver_switch)
        assertEquals("0", KeyValueStore.getStringValue("advert_switch"))

        // Reopening starts again from the launcher, which is where the ad screen would otherwise
        // appear.
        openSettings()
        assertTrue(Phone.activities.none { it is SplashAdActivity })
        assertFalse(Phone.top().findViewById<Switch>(R.id.adver_switch).isChecked)
    }

    @Test
    fun theStationSwitchIsHiddenLoggedOutAndSavedOnTheServerAndKept() {
        openSettings()
        // Logged out, the station switch is not shown. After logging in, tapping it must set the
        // flag on the current user.
        assertFalse(Phone.top().findViewById<Switch>(R.id.station_switch).isShown)
        openSettings("13900000081")
        Phone.click(R.id.station_switch)
        Phone.until { App.getInstance().getCurrentUser()!!.selfStationFlag == "1" }

        // Reopening without a number keeps the earlier login, so the switch must be both shown and
        // on.
        openSettings()
        assertTrue(Phone.top().findViewById<Switch>(R.id.station_switch).run { isShown && isChecked })
    }

    @Test
    fun agreementPrivacyPolicyAndAccountRowsOpenTheirPages() {
        val settings = openSettings()
        Phone.click(R.id.tv_user_agreement)
        // Each row opens the web screen, and its url extra must contain that page's path.
        assertTrue(Phone.top().let { it is ShoppingActivity && "/pages/signIn/statement" in it.intent.getStringExtra("url")!! })
        Phone.clickOn(settings.findViewById(R.id.tv_privacy_policy))
        assertTrue(Phone.top().let { it is ShoppingActivity && "/pages/privacyPolicy/index" in it.intent.getStringExtra("url")!! })
        Phone.clickOn(settings.findViewById(R.id.view_account))
        assertTrue(Phone.top() is UserAccountActivity)
    }

    /**
     * Opens the My tab, logging in first when a number is given, then taps the settings text and
     * waits for SettingActivity.
     */
    private fun openSettings(phone: String? = null) = openMyTab(phone).let { clickText("设置"); Phone.until { Phone.top() is SettingActivity } }
}
