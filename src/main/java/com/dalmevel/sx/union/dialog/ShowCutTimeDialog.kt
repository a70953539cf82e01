/*
 * Shows a dialog that can't be dismissed by back or outside touches, with a title, three content
 * lines and two buttons that ignore clicks until a countdown ends. A Builder collects the context,
 * texts and an OnActionListener. onCreate reads them, first taking the callback, then binding
 * views and starting a TimeCount. Tick and finish listeners rewrite the button labels with the
 * remaining seconds and flip clickEnabled. The click listeners check that flag before passing
 * "cancel" or "ok" to the callback.
 */
package com.dalmevel.sx.union.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.weight.TimeCount

/**
 * Builder.context must be set before construction, because it is unwrapped with !! when the Dialog
 * superclass is created.
 */
class ShowCutTimeDialog(private val builder: Builder) : Dialog(builder.context!!, R.style.MyDialogStyle) {
    private var titleTv: TextView? = null
    private var contentTv1: TextView? = null
    private var contentTv2: TextView? = null
    private var contentTv3: TextView? = null
    private var cancelButton: Button? = null
    private var okButton: Button? = null
    private lateinit var dialogCallBack: OnActionListener
    // Buttons only react once the countdown has run out
    private var clickEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_show_cut_time_layout)
        // With cancel and outside touch both off, the two buttons are the only way to report a
        // choice.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initCallback()
        initView()
    }


    private fun initCallback() {
        // Throws a NullPointerException if setCallBack was never called; passing null there stores
        // NoOpCallBack instead.
        dialogCallBack = builder.callBack!!
    }

    private lateinit var timeCount: TimeCount

    private fun initView() {
        // The tick listener divides the tick value by 1000, so 6000 and 1000 are read as
        // milliseconds: six seconds in total, in one-second steps.
        timeCount = TimeCount(6000L, 1000L)
        titleTv = findViewById(R.id.show_title_tv)
        contentTv1 = findViewById(R.id.show_content_tv1)
        contentTv2 = findViewById(R.id.show_content_tv2)
        contentTv3 = findViewById(R.id.show_content_tv3)
        cancelButton = findViewById(R.id.dialog_cancel_bt)
        okButton = findViewById(R.id.dialog_ok_bt)
        titleTv!!.text = builder.title
        contentTv1!!.text = builder.content1

        contentTv2!!.text = builder.content2
        contentTv3!!.text = builder.content3

        cancelButton!!.setOnClickListener {
            if (clickEnabled) {
                // This listener only reports the action; it does not dismiss the dialog.
                dialogCallBack.onAction("cancel")
            }
        }
        okButton!!.setOnClickListener {
            if (clickEnabled) {
                dialogCallBack.onAction("ok")
            }
        }

        this.cancelButton!!.text = "放弃认证 5秒"
        this.okButton!!.text = "自动认证 5秒"
        timeCount.setTickListener {
            // Integer division: a tick of 4999 gives 4 and shows 4 seconds, while any tick under
            // 1000 gives 0, which unlocks the buttons before the finish listener runs.
            val second = it / 1000
            if (second > 0) {
                this.cancelButton!!.text = "放弃认证 ${second}秒"
                this.okButton!!.text = "自动认证 ${second}秒"
                clickEnabled = false
            } else {
                this.cancelButton!!.text = "取消认证"
                this.okButton!!.text = "自动认证"
                clickEnabled = true
            }
        }

        // Sets the same final labels and unlocks the buttons, so they work even when no tick
        // reports less than one second.
        timeCount.setFinishListener {
            this.cancelButton!!.text = "取消认证"
            this.okButton!!.text = "自动认证"
            clickEnabled = true
        }
        timeCount.start()
    }

    class Builder {
        var context: Context? = null
            private set
        var title: String? = null
            private set
        var content1: String? = null
            private set
        var content2: String? = null
            private set
        var content3: String? = null
            private set
        var callBack: OnActionListener? = null
            private set

        fun setContext(context: Context?): Builder {
            this.context = context
            return this
        }

        fun setContent1(content: String?): Builder {
            this.content1 = content
            return this
        }

        fun setContent2(content: String?): Builder {
            this.content2 = content
            return this
        }

        fun setContent3(content: String?): Builder {
            this.content3 = content
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setCallBack(callBack: OnActionListener?): Builder {
            this.callBack = callBack
            // A null callback becomes NoOpCallBack, so the !! in initCallback does not fail and
            // clicks are simply dropped.
            if (this.callBack == null) this.callBack = NoOpCallBack

            return this
        }

        /**
         * Returns this Builder unchanged.
         */
        fun self(): Builder {
            return this
        }

        object NoOpCallBack : OnActionListener {
            override fun onAction(action: String?) {

            }
        }
    }

}
