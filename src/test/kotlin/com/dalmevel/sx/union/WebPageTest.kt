/*
 * Exercises NewsDetailActivity, the app's web page, through its Robolectric shadow. open starts it
 * with a URL and a title. The tests then call methods of its JavaScript interface sxUnionObject as
 * the page's script would. Replies to the page are read as the last evaluated navtiveCallback(tag,
 * value) script, and each feature has its own tag: 19 for scans, 21 for steps, 15 for location and
 * 2 for sharing. signIn makes a logged-in user through the app's own Retrofit API, and grant gives
 * the permissions a test needs.
 */
package com.dalmevel.sx.union

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.util.Base64
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cn.bertsir.zbar.QrManager
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.SettingActivity
import com.dalmevel.sx.union.module.home_tab.my.ShowVipInfoActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.FileUtils
import com.dalmevel.sx.union.utils.PermissionUtils
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.luck.picture.lib.PictureSelector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread

/** Signs [phone] up (or resets its password) and in on the stand-in server through the app's API, and keeps the user as the login screen does. */
internal fun signIn(phone: String): UserInfo = runBlocking {
    // Phone.server is evaluated for its effect alone, before RetrofitClient creates the service.
    Phone.server
    val api = RetrofitClient.createService(ApiService::class.java)
    // The password is the MD5 of secret1 followed by the literal salt text, so every phone signed
    // in here has the same hashed password.
    val pwd = Md5Utils.md5("secret1" + "PASSWORD_SALT")
    // code requests an SMS of the given type and then returns the latest code the server holds for
    // the phone, ignoring the request's own reply.
    suspend fun code(type: String) = api.sendUserAuthCode(MyUtils.buildJsonBody(hashMapOf("mobile" to phone, "type" to type))).let { Phone.server.lastSmsCode(phone) }
    // Registering is tried first with a type 0 code. If it throws, the password is reset with a
    // type 1 code instead, so the login below uses pwd either way.
    runCatching { api.register(MyUtils.buildJsonBody(hashMapOf("account" to phone, "code" to code("0"), "password" to pwd))) }
        .onFailure { api.resetPassword(MyUtils.buildJsonBody(hashMapOf("account" to phone, "code" to code("1"), "password" to pwd))) }
    val data = api.login(MyUtils.buildJsonBody(hashMapOf("mobile" to phone, "password" to pwd, "registrationId" to ""))).data!!
    // The user is parsed from the login data's userInfo object and given the token from its token
    // field, then stored as the current user.
    Gson().fromJson(data.get("userInfo"), UserInfo::class.java).apply { token = data.get("token").asString }
        .also { App.getInstance().setUserInfo(it) }
}

/** Calls the page's interface as its JavaScript does, on the WebView's bridge thread, then lets the app run. */
internal fun onBridgeThread(call: () -> Unit) {
    var error: Throwable? = null
    // The call runs on a new thread that is joined at once. Anything it throws is rethrown here,
    // so a failing bridge call fails the test.
    thread { try { call() } catch (e: Throwable) { error = e } }.join()
    error?.let { throw it }
    Phone.run(0)
}

internal fun grant(vararg permissions: String) = shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(*permissions)

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    private val front = App.getInstance().getFrontUrl()

    /** The page as the app opens it (the member-certification prompt's and the splash ad's intent), the SDKs started as the splash does. */
    private fun open(url: String = "$front/pages/news/detail", title: String = ""): NewsDetailActivity {
        App.getInstance().initSdks()
        val intent = Intent(ApplicationProvider.getApplicationContext(), NewsDetailActivity::class.java)
            .putExtra("news_title", title).putExtra("news_url", url).putExtra("needCallback", true)
        return Phone.start(intent) as NewsDetailActivity
    }

    private val NewsDetailActivity.webView: WebView get() = agentWeb!!.webCreator.webView
    private val NewsDetailActivity.web: ShadowWebView get() = shadowOf(webView)
    private val NewsDetailActivity.page get() = web.getJavascriptInterface("sxUnionObject") as NewsDetailActivity.H5Interface
    // The script text must match exactly. For example, tag 19 with value SXGH-CARD-0001 must
    // appear as navtiveCallback("19","SXGH-CARD-0001").
    private fun NewsDetailActivity.answered(tag: String, value: String) = Phone.until { web.lastEvaluatedJavascript == "navtiveCallback(\"$tag\",\"$value\")" }

    /** The page's file input asks for a file of [type]; returns the answers it gets. */
    private fun chooseFile(page: NewsDetailActivity, type: String = ""): MutableList<Array<Uri>?> {
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Each value the callback receives is appended, so a test can check that exactly one
        // answer, or one null for a cancel, was given.
        page.web.webChromeClient.onShowFileChooser(page.webView, ValueCallback { answers += it }, params)
        Phone.run(0)
        return answers
    }

    @Test
    fun thePageOpensWithTheTokenInItsUrlAndItsTitle() {
        val user = signIn("13800000901")
        val page = open(PageUrls.memberCertificationUrl, "会员认证")
        // The {0} placeholder in the member-certification URL must be replaced by the signed-in
        // user's token.
        assertEquals(PageUrls.memberCertificationUrl.replace("{0}", user.token!!), page.web.lastLoadedUrl)
        assertEquals("会员认证", page.findViewById<TextView>(R.id.news_detail_title).text.toString())
    }

    @Test
    fun placeholdersAndLinks() {
        val user = signIn("13800000902")
        val page = open("$front/pages/a?uuid={1}&uid={2}", "一个很长很长的新闻标题")
        // {1} must become a value free of braces and & signs, and {2} the user's uid.
        assertTrue(page.web.lastLoadedUrl, page.web.lastLoadedUrl.matches(Regex(".*uuid=[^{}&]+&uid=${user.uid}")))
        // The 11-character title is shown as its first 8 characters followed by two dots.
        assertEquals("一个很长很长的新..", page.findViewById<TextView>(R.id.news_detail_title).text.toString())
        val client = page.web.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "weixin://dl/business/?t=x"))
        val out = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "weixin://dl/business/?t=x", out.action to out.dataString)
        // With activity checks on, starting an intent that nothing handles throws. The second
        // weixin: link must still be reported as taken over.
        shadowOf(page.application).checkActivities(true) // no app here takes weixin: links
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "weixin://dl/business/?t=y"))
        // This front-end link is expected to start ShoppingActivity instead of loading in the
        // page.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "$front/pages/b"))
        assertEquals(ShoppingActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFileUploadGetsTheAlbumPhotoOnce() {
        grant(*PermissionUtils.STORAGE_PERMISSIONS)
        val page = open()
        val photo = File(page.filesDir, "photo.png")
        PictureSelector.setNextResult(photo.path)
        val answers = chooseFile(page)
        clickText("从相册选择")
        assertEquals(listOf(listOf(Uri.fromFile(photo))), answers.map { it?.toList() })
        // One list entry shows the callback was answered exactly once, and the album menu must be
        // closed after the pick.
        assertTrue(Phone.texts().none { it == "从相册选择" })
    }

    @Test
    fun theChooserAnswersACameraPhotoOrACancelOnce() {
        grant(*PermissionUtils.CAMERA_PERMISSIONS)
        val page = open()
        val photo = File(page.filesDir, "shot.png")
        PictureSelector.setNextResult(photo.path)
        val shot = chooseFile(page, "image/*")
        assertEquals(listOf(listOf(Uri.fromFile(photo))), shot.map { it?.toList() })
        val cancelled = chooseFile(page)
        clickText("取消")
        // A cancel must answer the callback once with null rather than leave it unanswered.
        assertEquals(listOf(null), cancelled)
    }

    /** Long-presses an image of the page and picks [item] of the menu; returns what the gallery receives. */
    private fun saveImage(page: NewsDetailActivity, url: String, item: String): ByteArrayOutputStream {
        // The hit test result tells the long-press handler that an image at url was pressed. The
        // gallery write is caught by a stream registered for item 1 of the external images URI.
        page.web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url))
        page.web.onLongClickListener.onLongClick(page.webView)
        val gallery = ByteArrayOutputStream().also { shadowOf(page.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), it) }
        clickText(item)
        return gallery
    }

    @Test
    fun aLongPressedImageIsSavedToTheGallery() {
        grant(*PermissionUtils.STORAGE_PERMISSIONS)
        val page = open()
        val gallery = saveImage(page, Phone.server.baseUrl() + "files/ad.png", "保存到相册")
        Phone.until { gallery.size() > 0 }
        val image = File("stubs/server/data/ad.png").readBytes()
        assertArrayEquals(image, gallery.toByteArray())
        // The same bytes must also be the only file in the app's external storage folder.
        assertArrayEquals(image, File(FileUtils.externalStorageDir(page)).listFiles()!!.single().readBytes())
    }

    @Test
    fun aDataUrlImageIsSavedAndAFailedDownloadSaysSo() {
        grant(*PermissionUtils.STORAGE_PERMISSIONS)
        val page = open()
        val image = File("stubs/server/data/icon.png").readBytes()
        page.showLoadingDialog() // an earlier save still running
        // The image comes inline as base64 in a data: URL, so no download is involved. The next
        // assertion reads the gallery at once, without waiting.
        val gallery = saveImage(page, "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP), "保存图片")
        assertArrayEquals(image, gallery.toByteArray())
        // No dialog may still show after the save, including the loading dialog opened above.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // files/none.png is a path the test expects the server not to have, so the download fails
        // and the failure toast must follow.
        saveImage(page, Phone.server.baseUrl() + "files/none.png", "保存图片")
        Phone.until { ShadowToast.getTextOfLatestToast() == "保存失败" }
    }

    @Test
    fun unionPayFromThePageAnswersCancelled() {
        val page = open()
        // Union pay answers cancelled here. The page must then load the third argument, the
        // next-page URL, and stay on top.
        page.page.doUPPay("00", "tn-1", "$front/pay/next", "$front/pay/return")
        Phone.until { ShadowToast.getTextOfLatestToast() == "你已取消了本次订单的支付" }
        assertEquals("$front/pay/next", page.web.lastLoadedUrl)
        assertTrue(Phone.top() === page)
    }

    @Test
    fun sharingAnswersThePageThatWeChatIsMissing() {
        val page = open()
        page.page.doShare("标题", "描述", "$front/share", "")
        Phone.click(R.id.share_we_chat_cl)
        page.answered("2", "false")
    }

    @Test
    fun aScanAnswersThePage() {
        grant(*PermissionUtils.CAMERA_PERMISSIONS)
        val page = open()
        QrManager.setNextResult("SXGH-CARD-0001")
        // A controllerClass of QRActivity asks for a scan, and the scanned text returns under tag
        // 19.
        page.page.launchNative("{\"controllerClass\":\"QRActivity\"}")
        page.answered("19", "SXGH-CARD-0001")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAlbumPictureIsDecodedForTheScanAndAnUnreadableOneSaysSo() {
        grant(*PermissionUtils.CAMERA_PERMISSIONS)
        val page = open()
        val code = QRCodeWriter().encode("SXGH-CARD-0002", BarcodeFormat.QR_CODE, 200, 200)
        // The 200 by 200 bit matrix becomes black and white pixels, with index it giving x = it %
        // 200 and y = it / 200. For example, pixel 201 is x 1, y 1.
        val qr = Bitmap.createBitmap(IntArray(200 * 200) { if (code[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888)
        val file = File(page.filesDir, "qr.png").apply { outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val scanAlbum = { picture: File ->
            QrManager.setNextAlbum()
            PictureSelector.setNextResult(picture.absolutePath)
            page.page.launchNative("{\"controllerClass\":\"QRActivity\"}")
        }
        scanAlbum(file)
        page.answered("19", "SXGH-CARD-0002")
        // icon.png holds no QR code, so decoding fails and the load failure toast must show.
        scanAlbum(File("stubs/server/data/icon.png"))
        Phone.until { ShadowToast.getTextOfLatestToast() == "加载失败!" }
    }

    @Test
    fun launchNativeOpensTheMembershipCardOrTheNamedScreen() {
        signIn("13900000001")
        val page = open()
        // UnitCardVC opens ShowVipInfoActivity, and a full class name opens that class. An unknown
        // name must open nothing, leaving the page on top.
        page.page.launchNative("{\"controllerClass\":\"UnitCardVC\"}")
        Phone.until { Phone.top() is ShowVipInfoActivity }
        Phone.top().finish()
        page.page.launchNative("{\"controllerClass\":\"${SettingActivity::class.java.name}\"}")
        Phone.until { Phone.top() is SettingActivity }
        Phone.top().finish()
        page.page.launchNative("{\"controllerClass\":\"NoSuchVC\"}")
        assertTrue(Phone.run(0) === page)
    }

    @Test
    fun stepsAndLocationGoBackToThePage() {
        grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_FINE_LOCATION)
        val sensors = ApplicationProvider.getApplicationContext<App>().getSystemService(SensorManager::class.java)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        shadowOf(sensors).addSensor(counter)
        val page = open()
        page.page.getSystemStepCount()
        // The step counter event carries 1234, which the page must receive under tag 21 once
        // getSystemStepCount has registered a listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(1234f)).setTimestamp(1).build())
        page.answered("21", "1234")
        // The page must receive the property's third field, 610113, under tag 15. Once the
        // property is cleared, the answer is 000000.
        System.setProperty("amap.location", "34.26,108.94,610113")
        try {
            page.page.startLocation()
            page.answered("15", "610113")
        } finally {
            System.clearProperty("amap.location")
        }
        page.page.startLocation()
        page.answered("15", "000000")
    }

    @Test
    fun theSessionHelpersKeepTheToken() {
        val user = signIn("13800000903")
        val page = open()
        assertTrue(page.page.isLogin())
        assertEquals(user.token, page.page.getLoginToken())
        page.page.updateUserInfo("{\"account\":\"13800000903\",\"nickname\":\"小王\"}")
        assertEquals("小王" to user.token, App.getInstance().getCurrentUser()!!.nickname to App.getInstance().getToken())
        page.page.logout()
        assertFalse(page.page.isLogin())
        assertEquals("", page.page.getLoginToken())
    }

    @Test
    fun thePageControlsItsScreen() {
        val page = open()
        // setTitle runs off the main thread, as the bridge calls it, and the title check below
        // expects the text to reach the title view.
        onBridgeThread { page.page.setTitle("活动报名") }
        page.page.webViewConfig("{\"closeShow\":true}")
        assertEquals("活动报名", page.findViewById<TextView>(R.id.news_detail_title).text.toString())
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.news_detail_close).visibility)
        page.page.doRefresh()
        assertEquals(1, page.web.reloadInvocations)
        page.page.launchMiniProgram("gh_0001", "pages/index", 0)
        assertEquals("", ShadowToast.getTextOfLatestToast())
        page.page.finishPage()
        assertEquals(Activity.RESULT_OK to true, shadowOf(page).resultCode to page.isFinishing)
    }

    @Test
    fun deniedPermissionsShowTheirMessages() {
        val page = open()
        // No permission is granted in this test, so each feature must stop at its own permission
        // toast. The album pick must leave the file callback unanswered.
        page.page.getSystemStepCount()
        assertEquals("没有开启健康运动权限", ShadowToast.getTextOfLatestToast())
        page.page.startLocation()
        assertEquals("没有定位权限", ShadowToast.getTextOfLatestToast())
        onBridgeThread { page.page.launchNative("{\"controllerClass\":\"QRActivity\"}") }
        assertEquals("没有相机权限!", ShadowToast.getTextOfLatestToast())
        val answers = chooseFile(page)
        clickText("从相册选择")
        assertEquals(emptyList<Any>(), answers)
        assertEquals("没有文件读写权限!", ShadowToast.getTextOfLatestToast())
    }
}
