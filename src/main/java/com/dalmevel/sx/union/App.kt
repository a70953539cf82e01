/*
 * Holds a static reference to the application, exposes the current user's display fields, and sets
 * up third-party SDKs in two steps. onCreate stores the instance, pre-initializes Umeng, switches
 * JPush collection off and sets up customer service. initSdks, called separately, switches
 * collection back on and initializes push, share, location, crash handling, analytics and the map
 * privacy flags. inForeground is updated by a ForegroundObserver registered in initSdks.
 * registerKey is loaded from KeyValueStore there and can be replaced later through
 * updateRegisterKey.
 */
package com.dalmevel.sx.union

import androidx.core.content.ContextCompat
import cn.jiguang.api.JCoreInterface
import cn.jiguang.api.utils.JCollectionAuth
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.PlatformConfig
import cn.jpush.android.api.JPushInterface
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.custom.baselib.BaseApplication
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.carsh.CrashHandler
import com.dalmevel.sx.union.common.ForegroundObserver
import com.dalmevel.sx.union.common.LocationHelper
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.service.CustomerServiceHelper
import com.lxj.xpopup.XPopup
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class App : BaseApplication() {
    companion object {
        /**
         * Set in onCreate; calling getInstance before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var app: App

        fun getInstance(): App {
            return app
        }
    }

    /**
     * Stays false until initSdks registers the observer, whatever the app's real state.
     */
    var inForeground = false // 是否在前台
    var registerKey = ""
        private set

    private fun initLibraries() {
        // 初始化客服
        CustomerServiceHelper.initUnicorn(this)
    }

    // 获取当前用户信息
    fun getCurrentUser(): UserInfo? {
        // getUserInfo is called twice, and the cast throws if it returns an object that is not a
        // UserInfo.
        if (getUserInfo() != null) {
            return getUserInfo() as UserInfo
        }
        return null
    }

    fun getSexText(): String {
        val user = getCurrentUser()
        var type = "未知"
        if (user != null) {
            val memberInfo = user.memberInfo
            // memberInfo.sex takes priority, and user.sex is read only when memberInfo is null;
            // "1" maps to 男, "2" to 女, and anything else or null to 未知.
            if (memberInfo != null) {
                type = when (memberInfo.sex) {
                    "1" -> {
                        "男"
                    }
                    "2" -> {
                        "女"
                    }
                    else -> {
                        "未知"
                    }
                }
            } else {
                if (null != user.sex) {
                    type = when (user.sex) {
                        "1" -> {
                            "男"
                        }
                        "2" -> {
                            "女"
                        }
                        else -> {
                            "未知"
                        }
                    }
                }
            }
        }
        return type
    }

    fun getDisplayName(): String {
        var name = "游客"
        val user = getCurrentUser()
        if (user != null) {
            val memberInfo = user.memberInfo
            // When memberInfo exists, its name is used even if it is empty, and a null name
            // throws; otherwise the order is realName, then nickname, then the 游客 default.
            if (memberInfo != null) {
                name = memberInfo.name!!
            } else {
                if (null != user.realName && user.realName!!.isNotEmpty()) {
                    name = user.realName!!
                } else if (null != user.nickname && user.nickname!!.isNotEmpty()) {
                    name = user.nickname!!
                }
            }
        }
        return name
    }

    /**
     * Must run after onCreate because it uses the app field; it re-enables the JPush collection
     * that onCreate switched off.
     */
    fun initSdks() {
        //对话框初始化
        XPopup.setPrimaryColor(ContextCompat.getColor(this, R.color.theme_color))
        //极光推送
        JPushInterface.setDebugMode(isCloseBeta)
        JPushInterface.init(app)
        //开启SDK通信功能
        JCollectionAuth.setAuth(app, true)
        //关闭SDK Service 服务被杀后拉活
        JCoreInterface.setWakeEnable(app, false)
        //关闭所有拉活
        JCollectionAuth.enableAutoWakeup(app, false)
        //关闭智能推送与位置上报
        JPushInterface.setSmartPushEnable(app, false)
        JPushInterface.setLbsEnable(app, false)
        //关闭app唤醒
        JCollectionAuth.enableAppTerminate(app, false)

        //极光分享初始化
        val platformConfig = PlatformConfig()
        //分享微信
        platformConfig.setWechat("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
        JShareInterface.init(this, platformConfig)

        LocationHelper.initLocation(app)
        //推送注册key
        registerKey = KeyValueStore.getString("push_register_key", "")
        //根据应用的前后台状态，做特殊的交互处理
        val observer = ForegroundObserver()
        // Each front or back transition overwrites inForeground.
        observer.observe(app, object : ForegroundObserver.ForegroundListener {
            override fun onFront() {
                inForeground = true
            }
            override fun onBack() {
                inForeground = false
            }
        })
        //开启全局崩溃监控
        val crashHandler = CrashHandler.get()
        crashHandler.install(app)
        //友盟初始化
        UMConfigure.init(
            this, "YOUR_UMENG_APP_KEY", "Umeng",
            UMConfigure.DEVICE_TYPE_PHONE, null
        )

        // 配置Log Debug
        UMConfigure.setLogEnabled(true)

        // 选用AUTO页面采集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        UMConfigure.setProcessEvent(true) //支持多进程打点

        //高德隐私合规设置
        AMapLocationClient.updatePrivacyAgree(app, true)
        AMapLocationClient.updatePrivacyShow(app, true, true)

        b.a.b.a.a.a.a_2.b(true)
        b.a.b.a.a.a.a_2.a(true)

        MapsInitializer.updatePrivacyShow(app, true, true)
        MapsInitializer.updatePrivacyAgree(app, true)
    }

    override fun onCreate() {
        super.onCreate()
        app = this

        // Only a pre-init happens here; the full UMConfigure.init call is in initSdks.
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng")
        //关闭SDK 通信功能
        JCollectionAuth.setAuth(this, false)
        //第三方库初始化
        initLibraries()
    }

    /**
     * Replaces the key loaded in initSdks in memory only; nothing here writes it back to
     * KeyValueStore.
     */
    fun updateRegisterKey(str: String) {
        registerKey = str
    }

}
