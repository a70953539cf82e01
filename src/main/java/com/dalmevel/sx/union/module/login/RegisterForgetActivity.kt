/*
 * A single screen handles both account registration and password reset, and the mode comes from
 * the "is_register" extra. readIntentExtras reads the mode and title and builds the 60-second
 * countdown used by the send-code button. init then adapts the UI to the mode and wires the
 * listeners. The activity watches the four input fields so the submit button stays disabled until
 * all of them are filled. Submitting validates the input locally, then posts the form on a
 * coroutine, caches the phone number and closes the screen.
 */
package com.dalmevel.sx.union.module.login

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.custom.baselib.codec.KeyValueStore
import com.custom.baselib.codec.Md5Utils
import com.custom.baselib.codec.UiUtils
import com.custom.baselib.codec.ValidateUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.MyUtils
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.common.singleClick
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.network.ApiService
import com.dalmevel.sx.union.weight.TimeCount
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterForgetActivity : BaseActivityImpl(),TextWatcher {
    companion object{
        /**
         * Opens this screen; the extra keys here must match the ones read back in
         * readIntentExtras.
         */
        fun start(context: Context, isRegister:Boolean, title:String){
            val intent = Intent(context,RegisterForgetActivity::class.java).apply {
                putExtra("is_register",isRegister)
                putExtra("title",title)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var timeCount: TimeCount

   private  val agreementText = "同意<font color='#F89E8A'>《用户服务协议》</font>"

    private  var isRegister:Boolean =true

    private var title:String=""


    override fun getContentLayoutId(): Int {
        return R.layout.layout_register_forget
    }

    /**
     * Runs before init here, because the countdown's listeners and the mode flag must exist before
     * init wires any clicks.
     */
    override fun readIntentExtras() {
        isRegister = intent.getBooleanExtra("is_register",true)
        title = intent.getStringExtra("title").toString()
        // Counts down 60 s in 1 s steps; for example, a tick at 45300 ms left shows "45秒" because
        // the Long division truncates.
        timeCount = TimeCount(60000, 1000).apply {
            setTickListener { millisUntilFinished ->
                val second = millisUntilFinished / 1000
                findViewById<TextView>(R.id.tv_get_code).text = "${second}秒"
            }
            // When the countdown ends, the button text is restored and the button becomes
            // clickable again.
            setFinishListener {
                findViewById<TextView>(R.id.tv_get_code).text = "发送验证码"
                findViewById<TextView>(R.id.tv_get_code).isEnabled = true
            }
        }
    }
    override fun init() {
        // The register title is set first and is only replaced below when the screen is in reset
        // mode.
        setTitleText("注册")
        setTopCardElevation(0f)
        findViewById<TextView>(R.id.register_agreement).text =MyUtils.parseHtml(agreementText)
        // Reset mode uses the caller's title when it is non-empty, hides the agreement row and
        // relabels the submit button.
        if(!isRegister){
            if(title.length>0){
                setTitleText(title)

            }else{
                setTitleText("忘记密码")
            }
            //忘记密码不需要勾选协议
            findViewById<LinearLayout>(R.id.register_agreement_ll).visibility = View.GONE
            findViewById<TextView>(R.id.register_btn).text = "确定"
        }

        findViewById<TextView>(R.id.register_agreement).singleClick {
            NewsDetailActivity.launch(context = mContext,id = "", title = "用户服务协议", url = PageUrls.statementUrl)
        }


        // The activity itself is the watcher for all four fields, so any edit re-evaluates the
        // submit button.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(this)
        findViewById<EditText>(R.id.et_code).addTextChangedListener(this)
        findViewById<EditText>(R.id.et_pwd).addTextChangedListener(this)
        findViewById<EditText>(R.id.et_confirm_pwd).addTextChangedListener(this)

        findViewById<TextView>(R.id.tv_get_code).singleClick {
            val phone = findViewById<EditText>(R.id.et_phone).getTrimmedText()
            // An empty number and a malformed number get different messages, so both checks are
            // kept.
            if (phone.isEmpty()) {
                toastNormal("请输入您的手机号码")
                return@singleClick
            }
            if (!ValidateUtils.isValidPhone(findViewById<EditText>(R.id.et_phone).getTrimmedText())) {
                toastNormal("请输入正确的手机号码")
                return@singleClick
            }

            // The third argument selects the code type: 1 in reset mode and 0 in register mode.
            MyUtils.getMobileCode(this,
                findViewById<EditText>(R.id.et_phone).getTrimmedText(),if(!isRegister)1 else 0,  {
                    // This runs only after the code request succeeds. It starts the countdown and
                    // disables the button, and "59秒" fills the gap until the first tick overwrites
                    // it.
                    timeCount.start()
                    findViewById<TextView>(R.id.tv_get_code).isEnabled = false
                    findViewById<TextView>(R.id.tv_get_code).text = "59秒"
                },  {
                    toastNormal(it)
                })
        }
        findViewById<TextView>(R.id.register_btn).singleClick {

            if(isRegister){
                submitRegister()
            }else{
                submitForgetPassword()
            }
        }

    }

    override fun initData() {

    }

    override fun isTitleVisible(): Boolean {

        return true
    }

    /**
     * Cancelling the countdown stops its listeners from touching the views after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        timeCount.cancel()
    }



    /**
     * This method and afterTextChanged are empty but required by TextWatcher, because only
     * onTextChanged drives the button state.
     */
    override fun beforeTextChanged(seq: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {
        // 只要有一个为空，按钮保持灰色不可用
        updateSubmitButton()
    }

    override fun afterTextChanged(s: Editable?) {

    }
    /**
     * The button is reset to disabled first, then re-enabled only if no field is empty after
     * trimming. For example, if only the confirm field is empty, the button stays grey.
     */
    private fun updateSubmitButton(){
        findViewById<TextView>(R.id.register_btn).setBackgroundResource(R.drawable.login_btn_unenable)
        findViewById<TextView>(R.id.register_btn).isEnabled = false
        if (findViewById<EditText>(R.id.et_phone).getTrimmedText().isEmpty()) {
            return
        }
        if (findViewById<EditText>(R.id.et_code).getTrimmedText().isEmpty()) {
            return
        }
        if (findViewById<EditText>(R.id.et_pwd).getTrimmedText().isEmpty()) {
            return
        }
        if (findViewById<EditText>(R.id.et_confirm_pwd).getTrimmedText().isEmpty()) {
            return
        }
        findViewById<TextView>(R.id.register_btn).setBackgroundResource(R.drawable.login_btn_bg)
        findViewById<TextView>(R.id.register_btn).isEnabled = true
    }
    /**
     * Checks run in this order: agreement checkbox, then password strength, then password match.
     * The first failing check shows its message and stops the submission.
     */
    private fun submitRegister(){
        if (!findViewById<CheckBox>(R.id.cb).isChecked) {
            Toast.makeText(mContext, "请勾选同意《用户服务协议》", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ValidateUtils.isValidPassword(findViewById<EditText>(R.id.et_pwd).getTrimmedText())) {
            // The keyboard is hidden before the password-rule message is shown.
            UiUtils.hideKeyboard(mContext, findViewById<EditText>(R.id.et_pwd))
            toastNormal("密码要求8-20位，包含数字，小写字母，大写字母，特殊符号（包括!@#\$%^&*,.）其中的三种")
            return
        }
        if (findViewById<EditText>(R.id.et_pwd).getTrimmedText() != findViewById<EditText>(R.id.et_confirm_pwd).getTrimmedText()) {
            toastNormal("两次密码输入不一致")
            return
        }
        // Any failure in the block below closes the loading dialog and shows the error's msg.
        launch(CoroutineErrorHandler {
            dismissLoadingDialog()
            toastNormal(it.msg)
        }) {
            showLoadingDialog()
            val params = HashMap<String, String>()
            params["account"] = findViewById<EditText>(R.id.et_phone).getTrimmedText()
            params["code"] = findViewById<EditText>(R.id.et_code).getTrimmedText()
            // The password is sent as the MD5 of the trimmed text plus a fixed suffix; the reset
            // flow builds it the same way.
            params["password"] = Md5Utils.md5(findViewById<EditText>(R.id.et_pwd).getTrimmedText() + "PASSWORD_SALT")
            // The request runs on ioDispatcher, and the code then resumes in the launching
            // context, where it reads the views and shows the toast.
            val baseResp = withContext(ioDispatcher) {
                RetrofitClient.createService(ApiService::class.java)
                    .register(MyUtils.buildJsonBody(params))
            }

            // After success, the phone number is stored under "cache_phone", the server's message
            // is shown and the screen closes.
            KeyValueStore.putString("cache_phone", findViewById<EditText>(R.id.et_phone).getTrimmedText())
            toastNormal(baseResp.msg)
            finish()
        }
    }
    /**
     * The reset flow has no agreement check because its agreement row is hidden in init. Otherwise
     * it follows submitRegister except for the endpoint.
     */
    private fun submitForgetPassword(){
        if (!ValidateUtils.isValidPassword(findViewById<EditText>(R.id.et_pwd).getTrimmedText())) {
            UiUtils.hideKeyboard(mContext, findViewById<EditText>(R.id.et_pwd))
            toastNormal("密码要求8-20位，包含数字，小写字母，大写字母，特殊符号（包括!@#\$%^&*,.）其中的三种")
            return
        }
        if (findViewById<EditText>(R.id.et_pwd).getTrimmedText() != findViewById<EditText>(R.id.et_confirm_pwd).getTrimmedText()) {
            toastNormal("两次密码输入不一致")
            return
        }
        launch(CoroutineErrorHandler {
            dismissLoadingDialog()
            toastNormal(it.msg)
        }) {
            showLoadingDialog()
            val params = HashMap<String, String>()
            params["account"] = findViewById<EditText>(R.id.et_phone).getTrimmedText()
            params["code"] = findViewById<EditText>(R.id.et_code).getTrimmedText()
            params["password"] = Md5Utils.md5(findViewById<EditText>(R.id.et_pwd).getTrimmedText() + "PASSWORD_SALT")
            // The request body is built from the same three fields as registration but is sent to
            // resetPassword.
            val baseResp = withContext(ioDispatcher) {
                RetrofitClient.createService(ApiService::class.java)
                    .resetPassword(MyUtils.buildJsonBody(params))
            }
            KeyValueStore.putString("cache_phone", findViewById<EditText>(R.id.et_phone).getTrimmedText())
            toastNormal(baseResp.msg)
            finish()
        }
    }
}
