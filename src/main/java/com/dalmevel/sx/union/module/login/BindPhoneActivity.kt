/*
 * Binds a phone number to a third-party login. The screen is started with a login type and an open
 * id, the user enters a phone number and an SMS code, and submitting sends all four values to the
 * bind endpoint. Each edit in either field decides again whether submit is enabled. The code
 * button checks the phone, requests a code and runs a 60-second countdown that re-enables it at
 * the end. When the bind returns user data, that user is stored on the App instance and an event
 * is posted before the screen closes.
 */
package com.dalmevel.sx.union.module.login

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.Checkable
import com.custom.baselib.codec.ValidateUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.EventType
import com.dalmevel.sx.union.model.UserInfo
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.weight.TimeCount
import kotlinx.android.synthetic.main.layout_bind_phone.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class BindPhoneActivity : BaseActivityImpl(), TextWatcher {

    companion object {
        /**
         * The extra keys here must match the ones read back in init().
         */
        fun start(context: Context, loginType: Int, openId: String) {
            val intent = Intent(context, BindPhoneActivity::class.java).apply {
                putExtra("login_type", loginType)
                putExtra("open_id", openId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * This is assigned in init(), which runs before the code button can be tapped, so the success
     * callback can use it.
     */
    private lateinit var timeCount: TimeCount
    private var openId: String = ""
    private var loginType: Int = -1
    /**
     * This is passed unchanged to getMobileCode and is never modified here.
     */
    private var codeType: Int = 1

    override fun isImmersive(): Boolean = true

    override fun readIntentExtras() {}

    override fun getContentLayoutId(): Int = R.layout.layout_bind_phone

    override fun init() {
        setTitleText("关联手机号")
        // If the extra is missing, toString() on null yields the text "null", so openId is never
        // null.
        openId = intent.getStringExtra("open_id").toString()
        // If the extra is missing, this stays -1 and is sent as "-1".
        loginType = intent.getIntExtra("login_type", -1)
        bind_et_phone.addTextChangedListener(this)
        bind_et_code.addTextChangedListener(this)
        bind_finish_btn.setOnClickListener {
            // ignore repeated taps within 800 ms
            val currentTimeMillis = System.currentTimeMillis()
            // Taps 800 ms or less apart are dropped. For example, a tap at 1000 and another at
            // 1500 give 500, so the second is ignored. Checkable views always pass.
            if (currentTimeMillis - it.getLongTag() > 800 || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                doBind()
            }
        }
        // The countdown runs 60000 ms in 1000 ms ticks. Each tick shows the whole seconds left, so
        // 59000 displays as 59秒.
        timeCount = TimeCount(60000, 1000)
        timeCount.setTickListener { tv_get_code.text = "${it / 1000}秒" }
        timeCount.setFinishListener {
            tv_get_code.text = "发送验证码"
            tv_get_code.isEnabled = true
        }
        tv_get_code.setOnClickListener {
            // ignore repeated taps within 800 ms
            val currentTimeMillis = System.currentTimeMillis()
            if (currentTimeMillis - it.getLongTag() > 800 || it is Checkable) {
                it.setLongTag(currentTimeMillis)
                if (bind_et_phone.getTrimmedText().isEmpty()) {
                    toastError("请输入您的手机号码")
                } else if (!ValidateUtils.isValidPhone(bind_et_phone.getTrimmedText())) {
                    toastError("请输入正确的手机号码")
                } else {
                    // Only a successful request starts the countdown and disables the button. The
                    // label is set to 59秒 at once so the old text is not shown before the first
                    // tick. On failure the message is just toasted.
                    MyUtils.getMobileCode(this,
                        bind_et_phone.getTrimmedText(),
                        codeType,
                        {
                            timeCount.start()
                            tv_get_code.isEnabled = false
                            tv_get_code.text = "59秒"
                        },
                        { toastNormal(it) }
                    )
                }
            }
        }
    }

    /**
     * If an error is thrown, the handler hides the dialog and toasts its message. finish() is then
     * not reached, so the user stays on the screen and can retry.
     */
    private fun doBind() = launch(CoroutineErrorHandler {
        dismissLoadingDialog()
        toastNormal(it.msg)
    }) {
        showLoadingDialog()
        val params = mapOf(
            "appId" to openId,
            "code" to bind_et_code.getTrimmedText(),
            "loginPlatForm" to loginType.toString(),
            "mobile" to bind_et_phone.getTrimmedText()
        )
        // The request runs on the IO dispatcher, and the code after it resumes in the launching
        // context.
        val res = withContext(ioDispatcher) {
            RetrofitClient.createService(ApiService::class.java)
                .bindThirdApp(MyUtils.buildJsonBody(params as HashMap<String, String>))
        }
        dismissLoadingDialog()
        val user = res.data
        // If data is null, nothing is saved and no message is shown, yet the screen still closes.
        if (user != null) {
            toastNormal(res.msg)
            saveUserInfo(user)
        }
        finish()
    }

    private fun saveUserInfo(user: UserInfo) {
        App.getInstance().setUserInfo(user)
        // The user is set before the event is posted, so a subscriber that reads App's user after
        // receiving the event sees the new one.
        EventBus.getDefault().post(EventType(20009))
    }

    override fun onResumeData() {
    }

    override fun initViews() {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSubmitButton()
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * The button is disabled first and re-enabled only when both fields are non-empty after
     * trimming. Phone format is checked only when a code is requested, not here.
     */
    private fun updateSubmitButton() {
        bind_finish_btn.setBackgroundResource(R.drawable.login_btn_unenable)
        bind_finish_btn.isEnabled = false
        if (bind_et_phone.getTrimmedText().isEmpty()) {
            return
        }
        if (bind_et_code.getTrimmedText().isEmpty()) {
            return
        }
        bind_finish_btn.setBackgroundResource(R.drawable.login_btn_bg)
        bind_finish_btn.isEnabled = true
    }
}
