/*
 * Exercises JsonHelper's query-to-JSON conversion and Base64ImageHelper's show and save paths
 * under Robolectric, using a real PNG from the test server's data.
 */
package com.dalmevel.sx.union

import android.util.Base64
import android.widget.ImageView
import com.custom.baselib.codec.Base64ImageHelper
import com.custom.baselib.codec.JsonHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The shared library's conversions that the requests and the web pages rest on. */
@RunWith(RobolectricTestRunner::class)
class CodecTest {
    @Test
    fun everyPairOfAQueryReachesTheJsonParams() {
        // A key without '=' gets an empty value, and only the first '=' splits a pair, so sign
        // keeps the value a=b.
        assertEquals("""{"flag":"","sign":"a=b","id":"7"}""", JsonHelper.queryToJson("flag&sign=a=b&id=7"))
    }

    @Test
    fun aBase64ImageShowsWithoutTheDataPrefixAndOneWithoutDataIsNotSaved() {
        val view = ImageView(App.getInstance())
        // NO_WRAP gives a single line of Base64 with no data: prefix.
        Base64ImageHelper.showBase64Image(Base64.encodeToString(File("stubs/server/data/icon.png").readBytes(), Base64.NO_WRAP), view)
        assertNotNull(view.drawable)
        assertFalse(Base64ImageHelper.saveBase64Image("data:image/png", File(App.getInstance().filesDir, "a.png").path))
    }
}
