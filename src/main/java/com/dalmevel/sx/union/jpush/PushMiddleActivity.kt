/*
 * Acts as a short-lived activity between a tapped push notification and its target screen. It
 * takes a JSON payload from the launch intent and tries, in order, the data URI, the
 * "JMessageExtra" extra, then the "push_extra" extra set by JPushReceiver. It reports the open to
 * JPush when the payload parses, then opens a news detail screen or hands the data to
 * SplashActivity, and finishes. While it is alive, an EventBus subscription lets a posted
 * PushMiddleModel close it early.
 */
package com.dalmevel.sx.union.jpush

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import cn.jpush.android.api.JPushInterface

import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.SplashActivity
import com.dalmevel.sx.union.model.PushMiddleModel
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class PushMiddleActivity : FragmentActivity() {

    private val msgIdKey = "msg_id"
    private val romTypeKey = "rom_type"
    private val extrasKey = "n_extras"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        handleLaunchIntent()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent must come before reparsing, or handleLaunchIntent would read the intent that
        // first created the activity.
        setIntent(intent)
        handleLaunchIntent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pushOpenCallback(m: PushMiddleModel) {
        finishSafely()
    }

    private fun handleLaunchIntent() {
        var jsonPayload = ""

        if (intent.data != null) {
            jsonPayload = intent.data.toString()
            handleJsonPayload(jsonPayload)
        }

        // A later source is tried only while jsonPayload is still empty, so a non-empty data URI
        // that fails to parse finishes the activity without trying the extras.
        if (TextUtils.isEmpty(jsonPayload) && intent.extras != null) {
            val bundle = intent.extras
            jsonPayload = bundle?.getString("JMessageExtra") ?: ""
            handleJsonPayload(jsonPayload)
        }

        // If "push_extra" is missing, an empty string is passed on; it fails to parse as JSON,
        // which finishes the activity.
        if (TextUtils.isEmpty(jsonPayload)) {
            val compatPayload = intent.getStringExtra("push_extra")
            processExtras(compatPayload ?: "")
        }

    }

    private fun handleJsonPayload(payload: String) {
        try {
            val json = JSONObject(payload)
            val msgId = json.optString(msgIdKey)
            // A missing rom_type reads as 0, which getChannelName maps to "jpush".
            val romType = json.optInt(romTypeKey).toByte()
            val extras = json.optString(extrasKey)
            val romName = getChannelName(romType)

            println("推送渠道->$romName")
            openNotificationTarget(extras)
            // The open is reported only after the payload parsed; a JSONException skips the report
            // and finishes the activity.
            JPushInterface.reportNotificationOpened(this, msgId, romType)
        } catch (e: JSONException) {
            e.printStackTrace()
            finishSafely()
        }
    }

    private fun processExtras(extrasText: String) {
        openNotificationTarget(extrasText)
    }

    private fun openNotificationTarget(extrasText: String?) {
        try {
            if (extrasText != null) {
                // The extras text is JSON whose nested string field holds another JSON object with
                // the type, title and url.
                val jsonRoot = JSONObject(extrasText)
                val extras = jsonRoot.optString("extrasKey")
                val msgJson = JSONObject(extras)
                val type = msgJson.optString("type") ?: ""

                // In the foreground only type "1" opens NewsDetailActivity; any other type opens
                // nothing, and the activity just finishes.
                if (App.getInstance().inForeground) {
                    if (type == "1") {
                        NewsDetailActivity.launch(
                            this,
                            id = "",
                            title = msgJson.optString("title"),
                            url = msgJson.optString("url")
                        )
                    }
                } else {
                    // 应用不在前台时，先启动闪屏页，并把推送数据交给它处理
                    Handler().postDelayed({
                        launchSplash(this, extrasText)
                    }, 300L)
                }
            }
            // This runs right after the delayed launch is posted, so the activity finishes first
            // and the posted lambda still starts the splash 300 ms later.
            finishSafely()
        } catch (e: Exception) {
            e.printStackTrace()
            finishSafely()
        }
    }

    /**
     * Maps the byte to a push channel name: for example, 2 gives the second name listed, and 7 or
     * any other unlisted value keeps the default "jpush".
     */
    private fun getChannelName(rom_type: Byte): String {
        var channelName = "jpush"
        when (rom_type) {
            2.toByte() -> {
                channelName = "huawei"
            }

            3.toByte() -> {
                channelName = "meizu"
            }

            4.toByte() -> {
                channelName = "oppo"
            }

            1.toByte() -> {
                channelName = "xiaomi"
            }

            8.toByte() -> {
                channelName = "fcm"
            }

            5.toByte() -> {
                channelName = "vivo"
            }

            6.toByte() -> {
                channelName = "asus"
            }

            0.toByte() -> {
                channelName = "jpush"
            }
        }
        return channelName
    }

    private fun finishSafely() {
        // The isFinishing check keeps the several finish paths (EventBus event, parse failures,
        // normal completion) from calling finish again.
        if (!isFinishing) {
            finish()
        }
    }

    companion object {
        private fun launchSplash(activity: PushMiddleActivity, extras: String?) {
            val intent = Intent(activity, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("push_data", extras)
            }
            activity.startActivity(intent)
        }
    }

}
