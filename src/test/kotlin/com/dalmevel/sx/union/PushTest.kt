/*
 * Checks push handling. Registration must store its id, and a notification-opened broadcast,
 * shaped as the push SDK's receiver expects, must open the article page. In the foreground the
 * article opens directly. With the app in the background it opens through the splash screen, which
 * carries the push data on to MainActivity. A vendor-channel open goes through PushMiddleActivity
 * with the message as intent data and must also be recorded in the SDK's preferences.
 */
package com.dalmevel.sx.union

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.jpush.PushMiddleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    private val url = "https://web.example/pages/news/detail?id=p1"
    /**
     * The message data is a second JSON string held under extrasKey, hence the escaped quotes. The
     * tests use type 1 for an article and show that type 2 opens nothing in the foreground.
     */
    private fun extras(type: String) = """{"extrasKey":"{\"type\":\"$type\",\"title\":\"通知\",\"url\":\"$url\"}"}"""

    private fun started() {
        Phone.start()
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        Phone.until { Phone.top() is MainActivity }
    }

    private fun opened(extras: String) {
        val app = App.getInstance()
        // Setting the package and the category keeps the broadcast to the app's own receiver.
        app.sendBroadcast(Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.packageName).addCategory(app.packageName)
            .putExtra("type", "notification_opened").putExtra("msg_id", "m1").putExtra("extras", extras))
    }

    /** The page opened on [url] (the web page the app opens for an article). */
    private fun article(): Activity? = Phone.activities.lastOrNull { a -> a.intent.extras?.let { e -> e.keySet().any { "${e.get(it)}".startsWith(url) } } == true }

    private fun viaSplash() = Phone.activities.any { it is SplashActivity && it.intent.hasExtra("push_data") }

    @Test
    fun registrationStoresTheRegistrationId() {
        started()
        val key = KeyValueStore.getStringValue("push_register_key")
        assertTrue(!key.isNullOrEmpty())
        assertEquals(key, App.getInstance().registerKey)
    }

    @Test
    fun aMessageOpenedInTheForegroundOpensItsArticle() {
        started()
        opened(extras("1"))
        Phone.until { article() != null }
        assertTrue(!viaSplash())
    }

    @Test
    fun aMessageOpenedInTheBackgroundOpensItsArticleThroughTheSplash() {
        started()
        // The main screen is stopped but not destroyed, so the app is kept as if in the
        // background.
        Phone.close(Phone.top(), destroy = false)
        opened(extras("1"))
        // This wait is longer than the default 10 seconds because the route passes through the
        // splash screen first.
        Phone.until(15) { article() != null }
        assertTrue(viaSplash())
        assertTrue(Phone.activities.any { it is MainActivity && it.intent.getStringExtra("push_data") == extras("1") })
    }

    @Test
    fun aVendorMessageIsReportedAndOpensItsArticleAndOtherTypesOpenNothingInTheForeground() {
        started()
        opened(extras("2"))
        Phone.run(2)
        assertNull(article())

        // The vendor message quotes the extras JSON as a string. The SDK's opened set must then
        // hold the msg_id and rom_type joined by a colon.
        val vendor = """{"msg_id":"m2","rom_type":2,"n_extras":${org.json.JSONObject.quote(extras("1"))}}"""
        Phone.start(Intent(App.getInstance(), PushMiddleActivity::class.java).setData(Uri.parse(vendor)))
        Phone.until { article() != null }
        val sdk = App.getInstance().getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE)
        assertEquals(setOf("m2:2"), sdk.getStringSet("opened", null))
    }
}
