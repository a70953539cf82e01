/*
 * Decides where the app goes at launch and records which app icon is currently in effect. When no
 * agreement value is stored yet, the icon fetch, ad check and SDK setup run only from the
 * AgreementDialog callback; otherwise they run at once. The icon fetch and the ad check are
 * launched one after the other, and neither waits for the other. The ad check always ends the
 * splash, and both routes pass on the incoming push_data extra and intent data.
 */
package com.dalmevel.sx.union

import android.content.Intent
import com.custom.baselib.codec.AppIconHelper
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.module.splash.SplashAdActivity
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.weight.AgreementDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splash 页：
 *  1. 拉取应用图标配置，保存当前生效的图标类型及起止时间。
 *  2. 等待 3 秒后，若 sx_ad 文件夹有广告文件且广告开关未关闭，则带参跳转到广告页，否则跳主页。
 */
class SplashActivity : BaseActivityImpl() {
    override fun isSwipeBackEnabled(): Boolean = false

    override fun getContentLayoutId(): Int = R.layout.layout_splash

    override fun init() {
        setTopCardVisible(false)
        val firstOpen = KeyValueStore.getStringValue(AgreementDialog.AGREEMENT_FIRST)
        if(firstOpen.isNullOrEmpty()) {
            AgreementDialog(mContext) {
                fetchAppIcon()
                checkAdSwitch()
                App.getInstance().initSdks()
            }.show()
        }else{
            fetchAppIcon()
            checkAdSwitch()
            App.getInstance().initSdks()
        }
    }

    override fun initViews() {
    }

    override fun initListeners() {
    }

    override fun loadData() {
    }

    /**
     * The request runs on ioDispatcher, and the response is handled back on the launch context.
     */
    private fun fetchAppIcon() = launch(CoroutineErrorHandler {
    }) {
        withContext(ioDispatcher) {
            val apiService =
                RetrofitClient.createService(ApiService::class.java)
            apiService.getAppIcons()
        }.let { icons ->
            val oldType = KeyValueStore.getStringValue(AppIconHelper.newIconAlias)
            // A null or empty data list makes this check false, so it falls to the reset branch
            // below.
            if (icons.data?.any { AppIconHelper.isWithinDateRange(it.begainTime, it.endTime) } == true
            ) {
                // oldType is read once before the loop, so every matching entry is compared with
                // that value. With stored "A" and matches "B" then "C", both are written and "C"
                // remains.
                icons.data?.forEach { iconInfo ->
                    if (AppIconHelper.isWithinDateRange(iconInfo.begainTime, iconInfo.endTime)) {
                        val newType = iconInfo.type
                        LogUtils.logObject("getAppIconFun type:${newType}")
                        LogUtils.logObject("getAppIconFun newType:${oldType}")
                        // Start and end times are written only with a type change, so a match with
                        // the same type keeps the earlier dates.
                        if (AppIconHelper.isBlank(oldType) || (oldType != newType)) {
                            LogUtils.logObject("getAppIconFun 进来了")
                            KeyValueStore.putString(AppIconHelper.newIconAlias, newType)
                            KeyValueStore.putString(AppIconHelper.iconStartMarker, iconInfo.begainTime)
                            KeyValueStore.putString(AppIconHelper.iconEndMarker, iconInfo.endTime)
                        }
                    }
                }
            } else {
                // A list with no icon in its date window resets only a holiday icon to the splashActivity alias; other
                // stored types stay.
                if (AppIconHelper.isHolidayIcon(oldType)) {
                    KeyValueStore.putString(AppIconHelper.newIconAlias, AppIconHelper.splashActivity)
                }
            }
        }
    }

    /**
     * Nothing waits for fetchAppIcon, so the route can be chosen before the icon values are saved.
     */
    private fun checkAdSwitch() = launch(CoroutineErrorHandler { }) {
        withContext(Dispatchers.IO) {
            delay(3000)
        }
        // A missing switch becomes "null" here, which is not "0", so ads still show when files
        // exist.
        val advertSwitch = KeyValueStore.getStringValue("advert_switch") + ""
        LogUtils.logObject("saveOldData 广告开关:" + advertSwitch)
        if (!hasAdFiles() || "0" == advertSwitch) {
            jumpToMain()
        } else {
            SplashAdActivity.start(
                mContext,
                intent.getStringExtra("push_data") ?: "",
                intent.data
            )
            overridePendingTransition(
                R.anim.fade, R.anim.hold
            )
        }
        // The splash leaves the stack on both routes.
        finish()
    }


    private fun hasAdFiles(): Boolean {
        val dir = File(filesDir, "sx_ad")
        // A null listing counts as no ads, and any entry, including a subfolder, counts as an ad
        // file.
        return dir.exists() && (dir.listFiles()?.isNotEmpty() == true)
    }


    private fun jumpToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // The extra may be null here, while the ad route passes "" instead.
        intent.putExtra("push_data", getIntent().getStringExtra("push_data"))
        intent.data = getIntent().data
        // Together these flags clear the existing task, so MainActivity becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

}
