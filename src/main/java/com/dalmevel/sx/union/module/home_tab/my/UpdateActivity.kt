/*
 * Edits a single text value and returns it to the caller. initData reads the key_name, title and
 * old_value extras. init then prefills the field with old_value and wires the save text view. A
 * save with non-empty trimmed text hides the keyboard, returns that text with key_name under
 * RESULT_OK and finishes the activity.
 */
package com.dalmevel.sx.union.module.home_tab.my

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Checkable
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.base.BaseActivityImpl
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.common.getTrimmedText
import kotlinx.android.synthetic.main.layout_user_update.*

class UpdateActivity : BaseActivityImpl() {
    override fun getContentLayoutId(): Int {
        return R.layout.layout_user_update
    }

    override fun isTitleVisible(): Boolean {
        return true
    }

    private var keyName: String = ""
    private var title: String = ""
    private var oldValue: String = ""
    override fun init() {

        et_content.requestFocus()
        setTitleText(title)
        et_content.setText(oldValue)
        et_content.setSelection(et_content.getTrimmedText().length)
        // If saveTextView is null, no save listener is attached and the screen can only be left
        // without a result.
        saveTextView?.visibility = View.VISIBLE
        saveTextView?.let { rightText ->
            rightText.setOnClickListener {
                // ignore repeated clicks within 800 ms
                val currentTimeMillis = System.currentTimeMillis()
                // Checkable views pass every time. The tag is written before the empty check, so
                // even a rejected empty click starts a new 800 ms window.
                if (currentTimeMillis - rightText.getLongTag() > 800L || rightText is Checkable) {
                    rightText.setLongTag(currentTimeMillis)
                    // Empty input only shows a toast and the activity stays open.
                    if (et_content.getTrimmedText().isEmpty()) {
                        toastNormal("请输入$title")
                        return@setOnClickListener
                    }
                    UiUtils.hideKeyboard(mContext, et_content)
                    val intent = Intent()
                    intent.putExtra("result", et_content.getTrimmedText())
                    intent.putExtra("key_name", keyName)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    override fun initData() {
        // A missing extra becomes the four-letter text "null" rather than an empty string, because
        // toString on null gives that text.
        keyName = intent.getStringExtra("key_name").toString()
        title = intent.getStringExtra("title").toString()
        oldValue = intent.getStringExtra("old_value").toString()
    }

    override fun loadData() {

    }

    override fun initListeners() {

    }

    companion object
}
