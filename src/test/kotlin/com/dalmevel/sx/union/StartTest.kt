/*
 * Checks the privacy agreement on first start. Ticking the box and confirming stores the consent
 * under first_open_agreement and starts the SDKs, shown by a non-empty registerKey, and a second
 * start reaches MainActivity without the box. Confirming unticked only toasts and stores nothing.
 */
package com.dalmevel.sx.union

import com.custom.baselib.codec.KeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    @Test
    fun agreeingStoresConsentStartsTheSdksAndLaterStartsGoStraightOn() {
        Phone.start()
        assertNotNull(Phone.dialog())
        Phone.click(R.id.cb_agree)
        Phone.click(R.id.tv_confirm)
        Phone.run(1)
        assertEquals("first_open_agreement", KeyValueStore.getStringValue("first_open_agreement"))
        assertTrue("initSdks registers for push", App.getInstance().registerKey.isNotEmpty())

        Phone.start()
        // A dialog may still appear on the second start, so the check is only that it holds no
        // agreement checkbox.
        assertNull(Phone.dialog()?.findViewById<android.view.View>(R.id.cb_agree))
        Phone.until(20) { Phone.top() is MainActivity }
    }

    @Test
    fun agreeingWithTheBoxUntickedAsksToTickIt() {
        Phone.start()
        Phone.click(R.id.tv_confirm)
        assertEquals("请勾选同意《隐私政策》", ShadowToast.getTextOfLatestToast())
        assertNull(KeyValueStore.getStringValue("first_open_agreement"))
    }
}
