/*
 * Checks that the launcher icon follows the server's appIcon ranges. A range covering today makes
 * leaving the main screen enable the launcher entry named after the range's type. Clearing the
 * ranges and leaving again switches the entry back to SplashActivity. The icon in use is read by
 * asking which activity of this package answers a launcher intent.
 */
package com.dalmevel.sx.union

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    /**
     * Formats today plus offset days as yyyyMMdd; 86,400,000 ms is one day, so day(0) is today and
     * day(-1) is yesterday.
     */
    private fun day(offset: Int) = SimpleDateFormat("yyyyMMdd").format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    private fun launcher(): String {
        val app = App.getInstance()
        return app.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .joinToString { it.activityInfo.name.substringAfterLast('.') }
    }

    private fun exitMain() {
        val main = Phone.until { Phone.top() is MainActivity } as MainActivity
        // Two back presses: the first arms the exit and the second leaves.
        repeat(2) { main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        Phone.close(main)
    }

    @Test
    fun aHolidayRangeIncludingTodaySwitchesTheLauncherIconOnExitAndAnEndedOneSwitchesItBack() {
        // the range's first and last days count: one of today alone
        Phone.server.setContent("appIcon", """[{"id":"2","begainTime":"${day(0)}","endTime":"${day(0)}","type":"NEW_YEAR"}]""")
        Phone.start()
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        exitMain()
        assertEquals("NEW_YEAR", launcher())

        Phone.server.setContent("appIcon", null)
        Phone.start()
        exitMain()
        assertEquals("SplashActivity", launcher())
    }
}
