/*
 * Shows a cached splash ad for about five seconds, then opens MainActivity and passes along the
 * push_data extra and launch URI this screen was started with. init sizes the ad image, loads the
 * first file found in filesDir/sx_ad, and starts a coroutine that runs the countdown on IO and
 * then opens the main screen. The skip button ends the wait early. If the stored ad_data JSON has
 * type 2, tapping the image cancels the countdown and opens a news page on top of MainActivity.
 * SplashAdCache writes both the image file and ad_data.
 */
package com.dalmevel.sx.union.module.splash

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.ScreenUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.MainActivity
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.utils.QueryGrayBackgroundFlagUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class SplashAdActivity : BaseActivityImpl() {
    companion object {
        fun start(context: Context, pushData: String, uri: Uri?) {
            val intent = Intent(context, SplashAdActivity::class.java)
            intent.putExtra("push_data", pushData)
            intent.data = uri
            context.startActivity(intent)
        }
    }

    private var countdownJob: Job? = null
    @SuppressLint("SetTextI18n")
    override fun init() {

        setFlag(false)
        setupContentBackground()

        // 调整广告图高度
        val adImage = findViewById<SimpleDraweeView>(R.id.splash_ad_img)
        val height = ScreenUtils.getScreenHeight(mContext)
        val layoutParams = adImage.layoutParams
        // The image takes 85% of the screen height, so a 2000 px screen gives 1700 px.
        layoutParams.height = (height * 0.85).toInt()

        loadSplashImage()

        // The job is kept in countdownJob so cancelJob can stop it. After cancellation, the
        // suspended delay or withContext throws, and startMainActivity below never runs.
        countdownJob = launch(CoroutineErrorHandler {

        }) {
            withContext(Dispatchers.IO) {
                countdown()
            }
            startMainActivity()
        }

        initListener()
    }

    /**
     * 倒计时, 每秒更新跳过按钮
     */
    private suspend fun countdown() {
        // Each step waits one second and then shows the number, so "跳过 4" appears at 1 s and "跳过
        // 1" at 4 s. The extra second at i == 1 makes the whole wait 5 s.
        for (i in 4 downTo 1) {
            System.out.println("index -> $i")
            delay(1000)
            // The label is changed only on the main thread, because countdown itself runs on the
            // IO dispatcher.
            withContext(Dispatchers.Main) {
                val skipText = findViewById<TextView>(R.id.tv_skip)
                skipText.text = "跳过 $i"
            }
            if (i == 1) {
                delay(1000)
            }
        }
    }

    private fun initListener() {
        val skipText = findViewById<TextView>(R.id.tv_skip)
        // A tap on skip goes straight to MainActivity without calling cancelJob.
        skipText.setOnClickListener(SkipClickListener(skipText, 800, this))

        // When no ad data is stored, the image has no click handler.
        val adData = KeyValueStore.getStringValue("ad_data") ?: ""
        if (adData.isNotEmpty()) {
            val data = JSONObject(adData)
            // If "type" is missing it counts as 1, so only an explicit 2 makes the image
            // clickable.
            if (data.optInt("type", 1) == 2) {
                val adImage = findViewById<SimpleDraweeView>(R.id.splash_ad_img)
                adImage.setOnClickListener(AdClickListener(adImage, 800, data, this))
            }
        }
    }

    /**
     * 加载广告图
     */
    private fun loadSplashImage() {
        // listFiles returns null when the directory is missing and gives no order guarantee.
        // SplashAdCache keeps at most one file here, and the image is left empty when there is
        // none.
        val files = File(filesDir, "sx_ad").listFiles()
        if (!files.isNullOrEmpty()) {
            Phoenix.with(findViewById<SimpleDraweeView>(R.id.splash_ad_img))
                    .load(files[0].absolutePath)
        }
    }

    /**
     * To handle gray background
     */
    private fun setupContentBackground() {
        val contentView = findViewById<View>(R.id.contentLayout)
        val handler = QueryGrayBackgroundFlagUtils()
        handler.queryAddGrayBackgroundFlag(this, contentView as ViewGroup)
    }

    override fun initViews() {

    }

    override fun initListeners() {

    }

    override fun getContentLayoutId(): Int {
        return R.layout.activity_splash_ad
    }

    override fun loadData() {

    }

    override fun isSwipeBackEnabled(): Boolean {
        return false
    }

    class SkipClickListener(private val view: View,
                            private val duration: Long,
                            private val activity: SplashAdActivity)
            : View.OnClickListener {
        override fun onClick(v: View) {
            val currentTimeMillis = System.currentTimeMillis()
            val insertTimeMillis = view.getLongTag()
            val timeDiff = currentTimeMillis - insertTimeMillis
            // This is a tap debounce: a tap counts only if more than duration ms have passed since
            // the time stored in the view's long tag. With 800 ms, taps at 0 and 500 ms count
            // once, while a Checkable view accepts every tap.
            if (timeDiff > duration || view is Checkable) {
                view.setLongTag(currentTimeMillis)
                activity.startMainActivity()
            }
        }
    }

    // 启动主页面
    private fun startMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra("push_data", intent.getStringExtra("push_data"))
        mainIntent.data = intent.data
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task, so Back
        // does not return to the splash.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(mainIntent)
        finish()
    }

    /**
     * 取消倒计时
     */
    private fun cancelJob() {
        // Calls cancel only while the job is still active. A job that is null or already finished
        // is left alone.
        countdownJob?.let {
            if (it.isActive) {
                it.cancel()
            }
        }
    }

    class AdClickListener(private val view: View,
                            private val duration: Long,
                            private val obj: JSONObject,
                            private val activity: SplashAdActivity)
            : View.OnClickListener {
        override fun onClick(v: View) {
            val currentTimeMillis = System.currentTimeMillis()
            val insertTimeMillis = view.getLongTag()
            val timeDiff = currentTimeMillis - insertTimeMillis
            if (timeDiff > duration || view is Checkable) {
                view.setLongTag(currentTimeMillis)
                // 广告点击, 打开网页
                val jumpUrl = obj.optString("jumpUrl")
                if (!jumpUrl.isNullOrEmpty()) {
                    activity.cancelJob()
                    val title = obj.optString("title")
                    val url = obj.optString("jumpUrl")
                    activity.launchMainAndNewsDetail(title, url)
                }
            }
        }
    }

    private fun launchMainAndNewsDetail(newsTitle: String, newsUrl: String) {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra("push_data", intent.getStringExtra("push_data"))
        val newsIntent = Intent(this, NewsDetailActivity::class.java)
        newsIntent.putExtra("news_title", newsTitle)
        newsIntent.putExtra("news_url", newsUrl)
        // startActivities builds the back stack with the news page on top and MainActivity beneath
        // it. This intent carries push_data but not the launch URI.
        startActivities(arrayOf(mainIntent, newsIntent))
        finish()
    }
}
