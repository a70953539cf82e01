/*
 * Settings screen: init gives each row an action behind a timestamp click guard, then fills in the
 * cache size, login-dependent visibility and two switches. Cache work runs on ioDispatcher and
 * updates views only after returning to the launching context. The advert switch is stored locally
 * in KeyValueStore. The station switch is sent to the server and copied into the App's current
 * user only after that call returns.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.view.View
import android.widget.Checkable
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.CacheUtils
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.version.UpdateUtils
import com.dalmevel.sx.union.network.ApiService
import kotlinx.android.synthetic.main.layout_setting.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import permissions.dispatcher.ktx.withPermissionsCheck

class SettingActivity : BaseActivityImpl() {
    /**
     * Created on first access through the updateUtils getter, so opening the screen without
     * checking for updates never builds it.
     */
    private val updateUtilsHolder = lazy { UpdateUtils(mContext, supportFragmentManager) }
    override fun onResumeData() {

    }


    /**
     * The error handler is empty, so a failed size lookup leaves tv_cache as it was.
     */
    private fun loadCache() = launch(CoroutineErrorHandler {
    }) {
        val cacheSize = withContext(ioDispatcher) {
            CacheUtils.getCacheSize(mContext)
        }
        tv_cache.text = cacheSize
    }

    /**
     * The label is cleared only after clearCache returns; if it throws, the empty handler swallows
     * the error and the old size stays shown.
     */
    private fun clearCache() = launch(CoroutineErrorHandler {
    }) {
        withContext(ioDispatcher) {
            CacheUtils.clearCache(mContext)
        }
        tv_cache.text = ""
        toastNormal("")
    }

    private fun downLoadApkAskAgain() {
        toastError("没有文件读写权限!")
    }

    private fun downLoadApkDenied() {
        toastError("没有文件读写权限!")
    }

    fun shouldShowBack(): Boolean {
        return true
    }

    private val updateUtils: UpdateUtils
        get() = updateUtilsHolder.value

    override fun init() {
        setTitleText("")
        view_info.setOnClickListener {
            // ignore repeated clicks within 800 ms
            val currentTimeMillis = System.currentTimeMillis()
            // The tag holds the last accepted click time. Clicks at 1000 and 1500 ms differ by
            // 500, so the second is dropped and the tag stays 1000; a click at 1900 (900 later)
            // passes. Checkable views skip the guard entirely.
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                checkLogin {
                    openActivity(MyInfoActivity::class.java)
                }
            }
        }
        view_cache.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                clearCache()
            }
        }
        view_check.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                updateUtils.checkUpdate(this, {
                    downLoadApk(it)
                }, {
                    toastNormal(it)
                })
            }
        }
        view_account.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                UserAccountActivity.start(mContext)
            }
        }
        //加载缓存
        loadCache()
        tv_version.text = "1.0.63"
        // The logout button keeps its layout visibility unless a user is logged in.
        if (App.getInstance().getCurrentUser() != null) {
            exit_btn.visibility = View.VISIBLE
        }
        exit_btn.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                showConfirmPopup("", "确认退出登录?", "") {
                    App.getInstance().setUserInfo(null)
                    finish()
                }
            }
        }
        tv_user_agreement.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                NewsDetailActivity.launch(mContext, "", "", PageUrls.statementUrl)
            }
        }
        tv_privacy_policy.setOnClickListener {
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800L || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                NewsDetailActivity.launch(mContext, "", "", PageUrls.privacyPolicyUrl)
            }
        }
        // Only an exact stored "0" turns the switch off. The + "" turns a null result into the
        // text null, which also leaves it on.
        adver_switch.isChecked = "0" != KeyValueStore.getStringValue("advert_switch") + ""
        adver_switch.setOnCheckedChangeListener { _, isChecked ->
            KeyValueStore.putString("advert_switch", if (isChecked) "1" else "0")
        }
        val userInfo = App.getInstance().getCurrentUser()
        // "".contains(s) is true only when s is empty, so the row hides when both flags are null
        // or empty and shows if either has text.
        if ("".contains(userInfo?.stationFlag.orEmpty() + userInfo?.selfStationFlag.orEmpty())) {
            show_station_view.visibility = View.GONE
        } else {
            show_station_view.visibility = View.VISIBLE
        }
        // Checked only for "1". Switching off sends "2", not "0".
        station_switch.isChecked = ("1" == userInfo?.selfStationFlag)
        station_switch.setOnCheckedChangeListener { _, isChecked ->
            setStationFlag(if (isChecked) "1" else "2")
        }
    }

    /**
     * The download runs only after permission is granted; denial and never-ask-again end in the
     * same error toast.
     */
    private fun downLoadApk(url: String) {
        withPermissionsCheck(
            onShowRationale = ::proceedPermission,
            onPermissionDenied = ::downLoadApkDenied,
            onNeverAskAgain = ::downLoadApkAskAgain
        ) {
            updateUtils.downloadApk(this, url)
        }
    }

    /**
     * On failure the switch is reset from the stored user, which still holds the old flag because
     * it is written only after the request succeeds.
     */
    private fun setStationFlag(flag: String) = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
        station_switch.isChecked = ("1" == App.getInstance().getCurrentUser()?.selfStationFlag)
    }) {
        showLoadingDialog()
        withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java).setStationFlag(flag)
        }
        // With no logged-in user the server call has still gone out, but nothing is stored
        // locally.
        val userInfo = App.getInstance().getCurrentUser()
        userInfo?.selfStationFlag = flag
        App.getInstance().setUserInfo(userInfo)

        dismissLoadingDialog()
    }

    override fun initViews() {

    }

    override fun initListeners() {

    }

    override fun getContentLayoutId(): Int {
        return R.layout.layout_setting
    }
}
