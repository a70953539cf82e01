/*
 * Lets the user view and edit their own profile (avatar, nickname, real name and sex), read from
 * and written back to the current user held by App. Avatar changes go through a camera or gallery
 * picker behind runtime permission checks, then a multipart upload in a coroutine. Nickname and
 * real name round-trip through UpdateActivity under request code 1108, and sex is picked from a
 * list popup. Each successful save changes the shared user object, stores it with setUserInfo and
 * calls refreshUserInfo so the screen re-reads it. When the user has memberInfo, name and sex are
 * locked: their arrows are hidden and their click handlers do nothing.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.app.Activity
import android.content.Intent
import android.view.View
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.GlideImageEngine
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.common.singleClick
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.utils.PermissionUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import java.io.File
import java.util.HashMap
import kotlinx.android.synthetic.main.layout_my_info.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import permissions.dispatcher.ktx.withPermissionsCheck

/**
 * 个人信息界面
 */
class MyInfoActivity : BaseActivityImpl() {

    /**
     * 拍照
     */
    private fun openCamera() {
        // The picker starts only inside the granted branch; denial and never-ask-again both end in
        // a toast, and the rationale step is handed to proceedPermission.
        withPermissionsCheck(*PermissionUtils.CAMERA_PERMISSIONS,
            onShowRationale = ::proceedPermission,
            onPermissionDenied = ::openCameraDenied,
            onNeverAskAgain = ::openCameraNeverAskAgain
        ) {
            // Configures a single square, cropped, compressed PNG capture so the avatar upload
            // gets one image file.
            PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .loadImageEngine(GlideImageEngine.getInstance())
                .enableCrop(true)
                .compress(true)
                .showCropGrid(false)
                .circleDimmedLayer(true)
                .imageFormat(".png")
                .withAspectRatio(1, 1)
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: MutableList<LocalMedia>?) {
                        if (result != null) {
                            // Picks the file to upload in priority order: the compressed copy if
                            // the library compressed it, else androidQToPath when non-empty, else
                            // the raw path. Only the first entry is read, since one image is
                            // expected.
                            val path = if (result[0].isCompressed) {
                                result[0].compressPath
                            } else {
                                if (result[0].androidQToPath.isNullOrEmpty()) {
                                    result[0].path
                                } else {
                                    result[0].androidQToPath
                                }
                            }

                            // Hands the chosen file to updateHead, which uploads it and refreshes
                            // the avatar.
                            val file = File(path)
                            updateHead(file)
                        }

                    }

                    override fun onCancel() {

                    }

                })
        }
    }

    private fun openCameraDenied() {
        toastNormal("没有相机权限!")

    }

    private fun openCameraNeverAskAgain() {
        toastNormal("没有相机权限!")
    }


    /**
     * Item positions from selectPhotoItems go straight to takePhoto, so the array order must match
     * its 0 and 1 cases.
     */
    private fun showUpdateHeadDialog() {
        showListPopup(R.array.selectPhotoItems) { which, _ ->
            takePhoto(which)
        }
    }

    /**
     * 0 拍照，1 从相册选择
     */
    private fun takePhoto(which: Int) {
        // Any other position falls through with no action.
        when (which) {
            0 -> {
                // When a camera permission is still missing, an explanation popup comes first and
                // the camera opens only after the user confirms it; with the permissions already
                // granted it opens directly.
                if (PermissionUtils.hasMissingPermissions(
                        this,
                        PermissionUtils.CAMERA_PERMISSIONS
                    )
                ) {
                    showConfirmPopup(
                        "当您使用APP拍照时，需要访问相机权限和存贮权限，不授权上述权限，不影响APP其他功能使用。"
                    ) {
                        openCamera()
                    }
                } else {
                    openCamera()
                }

            }

            1 -> {
                if (PermissionUtils.hasMissingPermissions(
                        this,
                        PermissionUtils.STORAGE_PERMISSIONS
                    )
                ) {
                    showConfirmPopup(
                        "当您使用APP选择照片时，需要存贮权限，不授权上述权限，不影响APP其他功能使用。"
                    ) {
                        choosePhoto()
                    }
                } else {
                    choosePhoto()
                }

            }
        }
    }

    /**
     * 选择图片
     */
    private fun choosePhoto() {
        // Same permission flow as openCamera, but for storage permissions, with its own toasts on
        // denial.
        withPermissionsCheck(*PermissionUtils.STORAGE_PERMISSIONS,
            onShowRationale = ::proceedPermission,
            onPermissionDenied = ::choosePhotoDenied,
            onNeverAskAgain = ::choosePhotoNeverAskAgain
        ) {
            // The gallery allows exactly one image and also offers an in-grid camera entry. Crop
            // and compression settings match openCamera, so both paths produce a square PNG.
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(
                    GlideImageEngine.getInstance()
                )
                .maxSelectNum(1)// 最大图片选择数量
                .minSelectNum(1)// 最小选择数量
                .imageSpanCount(4)// 每行显示个数
                .previewImage(true)
                .isCamera(true)
                .imageFormat(".png")// 拍照保存图片格式后缀
                .enableCrop(true)
                .compress(true)
                .circleDimmedLayer(true)
                .showCropGrid(false)
                .withAspectRatio(1, 1)// 裁剪比例
                .forResult(object : OnResultCallbackListener<LocalMedia> {
                    override fun onResult(result: MutableList<LocalMedia>?) {
                        if (result != null) {
                            // Same path priority as in openCamera: compressed path, then
                            // androidQToPath, then path.
                            val path = if (result[0].isCompressed) {
                                result[0].compressPath
                            } else {
                                if (result[0].androidQToPath.isNullOrEmpty()) {
                                    result[0].path
                                } else {
                                    result[0].androidQToPath
                                }
                            }

                            val file = File(path)
                            updateHead(file)
                        }
                    }

                    override fun onCancel() {
                    }
                })
        }
    }

    private fun choosePhotoDenied() {
        toastNormal("没有文件读写权限!")
    }

    private fun choosePhotoNeverAskAgain() {
        toastNormal("没有文件读写权限!")
    }

    /**
     * Repaints the screen from App's current user. With no user the fields keep their old text,
     * and the arrows stay visible because memberInfo then reads as null.
     */
    private fun refreshUserInfo() {
        val userInfo = App.getInstance().getCurrentUser()
        if (userInfo != null) {
            // A null avatar is loaded as an empty string rather than skipped.
            Phoenix.with(my_info_sdv).load(userInfo.avatar ?: "")
            my_info_nc.text = userInfo.nickname
            my_info_name.text = userInfo.realName
            val sexText = App.getInstance().getSexText()
            my_info_sex.text = sexText
        }

        // Hiding the arrows here pairs with the memberInfo checks in init, which ignore taps on
        // name and sex for such users.
        if (userInfo?.memberInfo != null) {
            my_info_name_arrow.visibility = View.GONE
            my_info_sex_arrow.visibility = View.GONE
        } else {
            my_info_name_arrow.visibility = View.VISIBLE
            my_info_sex_arrow.visibility = View.VISIBLE
        }
    }


    override fun getContentLayoutId(): Int {
        return R.layout.layout_my_info
    }

    override fun initViews() {

    }

    override fun initListeners() {

    }

    override fun initData() {

    }

    override fun init() {
        setTitleText("")
        view_head.singleClick {
            showUpdateHeadDialog()
        }
        view_nc.singleClick {
            // Opens UpdateActivity with the trimmed current nickname as the starting value; the
            // edited value comes back through onActivityResult.
            startUpdateActivity("", "nickname", my_info_nc.getTrimmedText())
        }

        view_name.singleClick {
            val info = App.getInstance().getCurrentUser()
            // Only users without memberInfo may edit the real name.
            if (info?.memberInfo == null) {
                startUpdateActivity("", "realName", my_info_name.getTrimmedText())
            }
        }

        view_sex.singleClick {
            val info = App.getInstance().getCurrentUser()
            if (info?.memberInfo == null) {
                // The list position maps to the sent sex value by adding one, so position 0 sends
                // "1" and position 1 sends "2". The key name passed here selects the sex branch of
                // updateUserInfo.
                showListPopup(
                    R.array.sexArray
                ) { which, _ ->
                    updateUserInfo("", (which + 1).toString())
                }
            }
        }
        refreshUserInfo()
    }

    /**
     * Only results with RESULT_OK and request code 1108, the code startUpdateActivity uses, are
     * handled; cancelled edits change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // 修改界面返回
                1108 -> {
                    if (data != null) {
                        val keyName = data.getStringExtra("key_name")
                        val result = data.getStringExtra("result").toString()
                        when (keyName) {
                            "nickname" -> {
                                // The label is updated at once, before the server answers, and
                                // updateUserInfo then submits the value.
                                my_info_nc.text = result
                                updateUserInfo("nickname", result)
                            }

                            "realName" -> {
                                my_info_name.text = result
                                updateUserInfo("realName", result)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新个人信息
     */
    private fun updateUserInfo(keyName: String, result: String) {
        // Builds the set of editable fields so each request carries the other fields, as currently
        // displayed, alongside the changed one.
        showLoadingDialog()
        val map = HashMap<String, String>()
        map[keyName] = result
        when (keyName) {
            "nickname" -> {
                map["realName"] = my_info_name.getTrimmedText()
                map[""] = if (my_info_sex.getTrimmedText() != "") "2" else "1"
            }

            "realName" -> {
                map["nickname"] = my_info_nc.getTrimmedText()
                map[""] = if (my_info_sex.getTrimmedText() != "") "2" else "1"
            }

            "" -> {
                map["nickname"] = my_info_nc.getTrimmedText()
                map["realName"] = my_info_name.getTrimmedText()
            }

        }

        // The first lambda is the success path, given a message and a value v; the second is the
        // failure path. Both close the loading dialog and toast the message.
        MyUtils.updateUserInfo(this, map, result, { msg, v ->
            dismissLoadingDialog()
            toastNormal(msg)
            // On success only the edited field is written onto the shared user object. The
            // nickname and realName branches take the submitted result, while the sex branch takes
            // v from the callback. The object is then stored and the screen redrawn.
            val userInfo = App.getInstance().getCurrentUser()
            when (keyName) {
                "nickname" -> {
                    userInfo?.nickname = result
                }
                "realName" -> {
                    userInfo?.realName = result
                }

                "" -> {
                    userInfo?.sex = v
                }

            }
            App.getInstance().setUserInfo(userInfo)
            refreshUserInfo()
        }, { msg ->
            dismissLoadingDialog()
            toastNormal(msg)
        })

    }

    /**
     * 修改头像
     */
    private fun updateHead(file: File) {
        // Wraps the image as a multipart part named "file" with the file's own name, which is what
        // uploadHead receives.
        val requestFile =
            RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body =
            MultipartBody.Part.createFormData("file", file.name, requestFile)
        // Errors thrown in the coroutine go to CoroutineErrorHandler, which closes the loading
        // dialog and shows the error's msg, so the dialog is not left open on failure.
        launch(CoroutineErrorHandler {
            dismissLoadingDialog()
            toastNormal(it.msg)
        }) {
            showLoadingDialog()
            // The network call runs on ioDispatcher; the UI updates that follow run back in the
            // launching context.
            val response = withContext(ioDispatcher) {
                RetrofitClient.createService(ApiService::class.java)
                    .uploadHead(body)
            }
            dismissLoadingDialog()
            toastNormal(response.msg)

            // response.data becomes the new avatar value. When it is null the message is still
            // shown, but the stored user and the screen stay unchanged.
            val data = response.data
            if (data != null) {
                val userInfo = App.getInstance().getCurrentUser()
                userInfo?.avatar = data
                App.getInstance().setUserInfo(userInfo)
                refreshUserInfo()
            }
        }
    }

    /**
     * 跳转修改界面
     */
    private fun startUpdateActivity(title: String, keyName: String, oldValue: String) {
        // The title is always sent empty from this screen. key_name must come back in the result
        // so onActivityResult knows which field was edited.
        val intent = Intent(mContext, UpdateActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("old_value", oldValue)
        intent.putExtra("key_name", keyName)
        // Request code 1108 must match the case in onActivityResult, or the edited value is
        // ignored.
        startActivityForResult(intent, 1108)
    }

    override fun isImmersive(): Boolean {
        return true
    }
}
