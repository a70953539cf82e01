/*
 * Shows a first-run privacy consent dialog that can only be left through confirm or cancel.
 * onCreate styles the bracketed policy title as a colored link that opens the policy page. Confirm
 * needs the checkbox ticked; it then stores a flag, closes the dialog and runs the callback.
 * Cancel ends the app process.
 */
package com.dalmevel.sx.union.weight

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.custom.baselib.codec.KeyValueStore
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.common.singleClick
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import kotlin.system.exitProcess

class AgreementDialog : Dialog {
    /**
     * Defaults to a no-op, so a dialog built with the themeResId constructor still closes normally
     * on confirm.
     */
    private var confirmInvoke: () -> Unit = {}

    constructor(context: Context, confirmInvoke: () -> Unit) : super(context) {
        this.confirmInvoke = confirmInvoke
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_agreement_dialog)
        // Both calls block back presses and outside touches, leaving only the two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val content = context.resources.getString(R.string.agreement_content)
        val spannableString = SpannableStringBuilder(content)
        // The span runs from the first 《 to just past the first 》 because end indices are
        // exclusive. For example, with 《 at 5 and 》 at 10, the range is 5 until 11.
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Only the URL is passed; id and title are empty.
                NewsDetailActivity.launch(
                    context,
                    id = "",
                    title = "", url = PageUrls.privacyPolicyUrl
                )
            }
        }, content.indexOf("《"), content.indexOf("》") + 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // NoUnderlineSpan is layered on exactly the same range as the link.
        spannableString.setSpan(NoUnderlineSpan(),
            content.indexOf("《"),
            content.indexOf("》") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val fcs = Color.parseColor("#108EE9")
        val colorSpan = ForegroundColorSpan(fcs)
        // This color span object is applied again to the description text below.
        spannableString.setSpan(colorSpan, content.indexOf("《"),
            content.indexOf("》") + 1,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        tvContent.text = spannableString
        // Without LinkMovementMethod, ClickableSpan taps are never delivered.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        val tvDesc = findViewById<TextView>(R.id.tv_desc)
        // The whole description view is clickable, not just its bracketed part.
        tvDesc.singleClick {
            NewsDetailActivity.launch(
                context,
                id = "",
                title = "", url = PageUrls.privacyPolicyUrl
            )
        }
        // The indices are taken from the same trimmed text that fills the builder, so they line up
        // with it.
        var descContent = tvDesc.getTrimmedText()
        val descSpannableString = SpannableStringBuilder(descContent)
        descSpannableString.setSpan(colorSpan, tvDesc.getTrimmedText().indexOf("《"),
            tvDesc.getTrimmedText().indexOf("》") + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tvDesc.text = descSpannableString
        var tvCancel = findViewById<TextView>(R.id.tv_cancel)
        tvCancel.singleClick {
            // The process is killed and then exited, so declining ends the app entirely.
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        val cbAgree = findViewById<CheckBox>(R.id.cb_agree)
        // The box starts unticked every time the dialog is created.
        cbAgree.isChecked = false
        val tvConfirm = findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.singleClick {
            if (cbAgree.isChecked) {
                // The key is stored as its own value. The dialog is dismissed before the callback
                // runs.
                KeyValueStore.putString(AGREEMENT_FIRST, AGREEMENT_FIRST)
                dismiss()
                confirmInvoke.invoke()
            } else {
                // If the box is unticked, a toast asks the user to agree, and the dialog stays
                // open.
                Toast.makeText(context, "请勾选同意《隐私政策》", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val AGREEMENT_FIRST = "first_open_agreement"
    }
}
