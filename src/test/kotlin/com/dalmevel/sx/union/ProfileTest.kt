/*
 * Checks the My tab and the profile screens against the test server. openMyTab walks from the
 * launcher past the first-run agreement and the update offer to the My tab. When given a number,
 * it logs that number in through the app's own Retrofit client. Tests then click by view id, or by
 * visible text through clickText, which climbs from the text to the nearest ancestor with a click
 * listener. Edits are checked both on screen and through serverUser, which reads the current user
 * back from the server. The helpers are internal because other test classes in the package reuse
 * this path.
 */
package com.dalmevel.sx.union

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.angcyo.tablayout.DslTabLayout
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.module.home_tab.my.MyInfoActivity
import com.dalmevel.sx.union.module.home_tab.my.ShowVipInfoActivity
import com.dalmevel.sx.union.module.home_tab.my.UpdateActivity
import com.dalmevel.sx.union.module.version.VersionUpdateDialog
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.PermissionUtils
import com.google.gson.Gson
import com.luck.picture.lib.PictureSelector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileTest {
    @get:Rule val closesTheApp = Phone.closesTheApp
    @Test
    fun myTabShowsTheMembersNameAndUnion() {
        openMyTab("13900000082")
        Phone.until { "赵六" in Phone.texts() }
        assertTrue("城北区工会会员" in Phone.texts())
    }

    @Test
    fun withoutCameraOrStorageAccessThePickIsRefusedAndWithItThePickedImageBecomesTheAvatar() {
        openMyTab("13700000001")
        Phone.click(R.id.my_sdv)
        Phone.until { Phone.top() is MyInfoActivity }
        Phone.click(R.id.view_head)
        clickText("拍照")
        clickText("确定")
        // No permission has been granted yet, so confirming the camera choice must end in the
        // refusal toast.
        Phone.until { ShadowToast.getTextOfLatestToast() == "没有相机权限!" }
        Phone.run(1)
        Phone.click(R.id.view_head)
        clickText("从相册选择")
        clickText("确定")
        Phone.until { ShadowToast.getTextOfLatestToast() == "没有文件读写权限!" }
        // Only the storage permissions are granted. The picker is then told to return a 48x48
        // solid blue PNG written to the cache folder.
        grant(*PermissionUtils.STORAGE_PERMISSIONS)
        val image = File(Phone.top().cacheDir, "pick.png")
        image.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        PictureSelector.setNextResult(image.path)
        Phone.run(1)
        Phone.click(R.id.view_head)
        clickText("从相册选择")
        Phone.until { ShadowToast.getTextOfLatestToast() == "上传成功" }
        // The uploaded avatar's URL must serve back exactly the bytes of the picked file.
        assertArrayEquals(image.readBytes(), URL(App.getInstance().getCurrentUser()!!.avatar).readBytes())

        val avatar = openMyTab().findViewById<ImageView>(R.id.my_sdv)
        // The centre pixel turns blue only once the new avatar has loaded into the view, so the
        // check is polled rather than read once.
        Phone.until { (avatar.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } == Color.BLUE }
    }

    @Test
    fun nicknameAndRealNameChangeOnTheServerAndOnScreen() {
        openMyInfo("13700000002")
        // The spaces around the nickname are typed on purpose: the screen and the server must both
        // end up with the trimmed value.
        edit(R.id.view_nc, "  小明 ")
        Phone.until { Phone.top().findViewById<TextView>(R.id.my_info_nc).text == "小明" && ShadowToast.getTextOfLatestToast() == "修改成功" }
        edit(R.id.view_name, "王小明")
        Phone.until { Phone.top().findViewById<TextView>(R.id.my_info_name).text == "王小明" && serverUser().realName == "王小明" }
        assertEquals("小明", serverUser().nickname)
    }

    @Test
    fun genderChangesOnTheServerAndOnScreen() {
        openMyInfo("13700000003")
        Phone.click(R.id.view_sex)
        clickText("女")
        Phone.until { Phone.top().findViewById<TextView>(R.id.my_info_sex).text == "女" }
        // The server keeps gender as a code, and the option picked here must be stored as "2".
        assertEquals("2", serverUser().sex)
    }

    @Test
    fun membersKeepTheirRealNameAndGenderAndABlankNicknameIsRefused() {
        // For this number the server already holds a real name and gender. Tapping those rows must
        // therefore open no picker and no editor, and no prompt text may appear.
        openMyInfo("13900000083")
        assertEquals(listOf("孙七", "男"), listOf(R.id.my_info_name, R.id.my_info_sex).map { Phone.top().findViewById<TextView>(it).text.toString() })
        Phone.click(R.id.view_name)
        Phone.click(R.id.view_sex)
        Phone.run(1)
        assertTrue(Phone.top() is MyInfoActivity && "请选择" !in Phone.texts())

        Phone.click(R.id.view_nc)
        // A nickname of spaces only must be refused with a toast, leaving the editor open.
        Phone.until { Phone.top() is UpdateActivity }.findViewById<EditText>(R.id.et_content).setText("   ")
        Phone.click(R.id.tv_save)
        assertEquals("请输入", ShadowToast.getTextOfLatestToast())
        assertTrue(Phone.top() is UpdateActivity)
    }

    @Test
    fun memberCardShowsTheMembersCard() {
        openMyTab("13900000081")
        // The card screen is started directly over the My tab with an intent, not through a
        // button.
        Phone.start(android.content.Intent(Phone.top(), ShowVipInfoActivity::class.java))
        Phone.until { "服务卡号：6200000000000081" in Phone.texts() }
        assertTrue(listOf("会员卡", "王五", "城南区工会会员").all { it in Phone.texts() })
    }

    private fun openMyInfo(phone: String) {
        openMyTab(phone)
        Phone.click(R.id.my_sdv)
        Phone.until { Phone.top() is MyInfoActivity }
    }

    /**
     * Opens the row's editor, types the text, saves and waits to be back on the profile screen.
     * The caller then checks the result.
     */
    private fun edit(row: Int, text: String) {
        Phone.click(row)
        Phone.until { Phone.top() is UpdateActivity }.findViewById<EditText>(R.id.et_content).setText(text)
        Phone.click(R.id.tv_save)
        Phone.until { Phone.top() is MyInfoActivity }
    }

}

/** From the launcher (accepting the first-run agreement and putting off the update on offer) to the My tab, logged in as [phone] when given. */
internal fun openMyTab(phone: String? = null): Activity {
    Phone.start()
    // The agreement dialog appears only on a first run, so it is answered only when a dialog is
    // showing: tick the box, then confirm.
    if (Phone.dialog() != null) Phone.click(R.id.cb_agree).also { Phone.click(R.id.tv_confirm) }
    // The update offer is awaited and put off every time. If the server offers no newer version,
    // the wait times out and the caller fails.
    Phone.until { Phone.dialog() is VersionUpdateDialog }
    Phone.click(R.id.tv_cancel)
    if (phone != null) logIn(phone)
    // Child 4 of the tab strip is the My tab, and the settings entry's text appearing shows that
    // the tab is up.
    Phone.clickOn(Phone.top().findViewById<DslTabLayout>(R.id.indicator).getChildAt(4))
    return Phone.until { "设置" in Phone.texts() }
}

/** Registers [phone] (once) and logs in through the app's API client, saving the user as the app's login does. */
internal fun logIn(phone: String) = runBlocking {
    val api = RetrofitClient.createService(ApiService::class.java)
    // Every number gets the same hashed password, so a number registered in an earlier test still
    // logs in.
    val password = Md5Utils.md5("secret1PASSWORD_SALT")
    // runCatching lets registration fail for a number that is already registered, and login still
    // follows.
    runCatching {
        api.sendUserAuthCode(MyUtils.buildJsonBody(hashMapOf("mobile" to phone, "type" to "0")))
        // The SMS code is whatever the server records as the last code it sent to this number.
        api.register(MyUtils.buildJsonBody(hashMapOf("account" to phone, "code" to Phone.server.lastSmsCode(phone), "password" to password)))
    }
    val data = api.login(MyUtils.buildJsonBody(hashMapOf("mobile" to phone, "password" to password))).data!!
    // The token comes in the login data apart from userInfo, so it is copied onto the user before
    // the user is saved.
    App.getInstance().setUserInfo(Gson().fromJson(data["userInfo"], UserInfo::class.java).apply { token = data["token"].asString })
}

/** The current user as the server holds it. */
internal fun serverUser(): UserInfo = runBlocking(kotlinx.coroutines.Dispatchers.IO) { RetrofitClient.createService(ApiService::class.java).getAppUser().data!! }

/** Clicks the text shown (a dialog's first, the topmost view first), or the clickable row holding it. */
internal fun clickText(text: String) {
    // A showing dialog is searched before the activity, since the dialog lies on top.
    val roots = listOfNotNull(Phone.dialog()?.window?.decorView, Phone.top().window.decorView)
    var view: View = roots.firstNotNullOfOrNull { findText(it, text) } ?: throw AssertionError("no \"$text\" in ${Phone.texts()}")
    // A click listener may sit on a containing row rather than on the text view itself, so the
    // walk climbs parents until it finds one.
    while (!view.hasOnClickListeners()) view = view.parent as View
    Phone.clickOn(view)
}

/**
 * Children are searched from last to first, so among overlapping matches the one drawn on top
 * wins. Hidden views and everything under them are skipped.
 */
private fun findText(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (view.childCount - 1 downTo 0).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}
