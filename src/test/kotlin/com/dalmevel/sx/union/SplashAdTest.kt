/*
 * Drives the splash ad through the whole app under Robolectric. startedOnce confirms the agreement
 * dialog, then waits until the main screen has copied the server's cover image to sx_ad/1.png in
 * the app's files folder. Only a later start can then show the ad. The three tests build on that
 * cached file to check the countdown and click, the skip button and the settings switch, and how
 * the app recovers a damaged cover or drops a withdrawn ad.
 */
package com.dalmevel.sx.union

import android.content.Intent
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.module.home_tab.my.SettingActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.splash.SplashAdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    private val cover = File("stubs/server/data/ad.png")

    /** First start: the agreement, then the main screen caches the server's ad. */
    private fun startedOnce(): File {
        Phone.start()
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        val ad = File(App.getInstance().filesDir, "sx_ad/1.png")
        // The download counts as finished only when the cached file has the same byte length as
        // the image at cover, so a partly written file keeps the wait going.
        Phone.until { ad.length() == cover.length() }
        return ad
    }

    @Test
    fun theNextStartShowsTheAdCountingDownAndAClickOpensItsPage() {
        startedOnce()
        Phone.start()
        Phone.until { Phone.top() is SplashAdActivity }
        Phone.until { "跳过 3" in Phone.texts() }
        Phone.click(R.id.splash_ad_img)
        Phone.until { Phone.activities.any { it is NewsDetailActivity } }
        // The first start opened MainActivity before any ad existed, so only activities from the
        // SplashAdActivity onward are searched: the MainActivity found there must come after the
        // ad.
        val opened = Phone.activities.dropWhile { it !is SplashAdActivity }
        assertEquals(Phone.server.baseUrl() + "pages/news/detail?id=n1", opened.first { it is NewsDetailActivity }.intent.getStringExtra("news_url"))
        assertTrue(opened.any { it is MainActivity })
    }

    @Test
    fun skippingTheAdGoesToTheMainScreenAndWithTheSwitchOffThereIsNoAd() {
        startedOnce()
        Phone.start()
        val ad = Phone.until { Phone.top() is SplashAdActivity }
        Phone.click(R.id.tv_skip)
        Phone.close(ad)
        Phone.until { Phone.top() is MainActivity }

        Phone.start(Intent(App.getInstance(), SettingActivity::class.java))
        Phone.click(R.id.adver_switch)
        assertEquals("0", KeyValueStore.getStringValue("advert_switch"))
        // The count taken here lets the check below look only at activities from the next start,
        // since the list already holds the ad shown above.
        val before = Phone.activities.size
        Phone.start()
        Phone.until { Phone.top() is MainActivity }
        assertTrue(Phone.activities.drop(before).none { it is SplashAdActivity })
    }

    @Test
    fun aDamagedCoverIsFetchedAgainAndAnAdWithdrawnOnTheServerIsCleared() {
        val ad = startedOnce()
        ad.writeText("broken")
        Phone.start(Intent(App.getInstance(), MainActivity::class.java))
        Phone.until { ad.length() == cover.length() }

        // An empty JSON object as the coopen content means the server offers no ad, and the app is
        // expected to delete the whole sx_ad folder. The finally clears the override even when the
        // wait fails.
        Phone.server.setContent("coopen", "{}")
        try {
            Phone.start(Intent(App.getInstance(), MainActivity::class.java))
            Phone.until { !ad.parentFile!!.exists() }
        } finally {
            Phone.server.setContent("coopen", null)
        }
    }
}
