/*
 * Starts the app process and holds its environment and login state. onCreate publishes the
 * instance as baseApp, turns on LogUtils output only in debuggable builds, initializes Phoenix,
 * restores the cached user from KeyValueStore and sets a StrictMode VM policy. The fixed serverUrl
 * choice picks the base URLs that the three getters return, and each one passes through host. The
 * user is kept both in the userInfo field and under one KeyValueStore key; setUserInfo writes
 * both, while the getters read only the field.
 */
package com.custom.baselib

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.StrictMode
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.model.BaseUserInfo
import com.custom.baselib.network.DoMainEnum
import com.custom.baselib.network.DoMainEnum.CLOSE_BETA
import com.custom.baselib.network.DoMainEnum.LOCAL_ENV
import com.custom.baselib.network.DoMainEnum.OFFICIAL
import com.facebook.fresco.helper.Phoenix
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

open class BaseApplication() : MultiDexApplication() {

    private var userInfo: BaseUserInfo? = null

    // 域名描述，按需切换
    private val serverUrl = DoMainEnum.OFFICIAL
    val isCloseBeta = serverUrl == CLOSE_BETA

    /** Only a debuggable build writes requests, replies and the token to the device log. */
    val isDebuggable get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before initComponents so that setup code can already reach the instance;
        // reading the lateinit baseApp before this line throws
        // UninitializedPropertyAccessException.
        baseApp = this
        initComponents()
    }

    private fun initComponents() {
        Logger.addLogAdapter(AndroidLogAdapter())
        LogUtils.setEnabled(isDebuggable)
        Phoenix.init(this)
        // The nullable cast lets a null result through as no user, but a stored object of another
        // type throws ClassCastException here.
        userInfo = KeyValueStore.getObject(
            "cache_user_key"
        ) as BaseUserInfo?

        enableStrictMode()
    }

    private fun enableStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        }
    }

    /** The setting `sx.host` (a base URL such as http://127.0.0.1:8080/) points every host the code names at that one. */
    fun host(url: String): String =
        System.getProperty("sx.host")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url

    fun getServerUrl(): String {
        // The when has no else branch, so it must name every DoMainEnum constant; a new constant
        // needs a branch in each of the three getters.
        return host(when (serverUrl) {
            CLOSE_BETA -> "https://staging-api.example/"
            OFFICIAL -> "https://prod-api.example:3008/"
            LOCAL_ENV -> "http://192.168.100.53:9001/"
        })
    }

    fun getGatewayUrl(): String {
        return host(when (serverUrl) {
            CLOSE_BETA -> "https://staging-api.example/"
            OFFICIAL -> "https://prod-api.example:3008/"
            LOCAL_ENV -> "http://192.168.100.53:9001/"
        })
    }

    fun getFrontUrl(): String {
        return host(when (serverUrl) {
            CLOSE_BETA -> "https://staging-web.example"
            OFFICIAL -> "https://web.example"
            LOCAL_ENV -> "https://dev-web.example"
        })
    }

    fun getToken(): String {
        // Gives an empty string both when no user is held and when the user's token is null.
        return userInfo?.token.orEmpty()
    }

    fun getUserInfo(): BaseUserInfo? = userInfo

    fun setUserInfo(userInfo: BaseUserInfo?) {
        // Clearing also removes the cached entry, so the next start restores no user either.
        if (userInfo == null) {
            KeyValueStore.putObject("cache_user_key", null)
            this.userInfo = null
        } else {
            this.userInfo = userInfo
            KeyValueStore.putObject("cache_user_key", userInfo)
        }
    }

    companion object {
        lateinit var baseApp: BaseApplication
    }
}
