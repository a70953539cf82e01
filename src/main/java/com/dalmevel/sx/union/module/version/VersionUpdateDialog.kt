/*
 * Shows an app update prompt built from a VersionInfo, with the version name in the title and the
 * update details in the body. A forceUpdate value of 2 hides the cancel button and blocks
 * dismissal by the back key and by touches outside. Confirm runs the caller's confirmInvoke
 * callback and cancel dismisses the dialog. Both buttons use the same debounce check, which keeps
 * the time of the last accepted click as a long tag on the button.
 */
package com.dalmevel.sx.union.module.version

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.model.VersionInfo

/**
 * @ClassName: VersionUpdateDialog
 */
class VersionUpdateDialog(
    context: Context,
    themeResId: Int,
    private val versionInfo: VersionInfo,
    private val confirmInvoke: () -> Unit
) : Dialog(context, themeResId) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_version_update)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "版本号 V${versionInfo.versionName}"

        val tvContent = findViewById<TextView>(R.id.tv_content)
        // 更新内容
        tvContent.text = versionInfo.detail.toString()

        // 强制升级
        if (versionInfo.forceUpdate == 2) {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
            //屏蔽返回键
            setCancelable(false)
            //屏蔽触摸
            setCanceledOnTouchOutside(false)
        }

        // Confirm does not dismiss the dialog itself, so any closing is left to confirmInvoke.
        findViewById<TextView>(R.id.tv_confirm).run {
            setOnClickListener(ConfirmClickListener(this, 800, this@VersionUpdateDialog))
        }
        findViewById<TextView>(R.id.tv_cancel).run {
            setOnClickListener(CancelClickListener(this, 800, this@VersionUpdateDialog))
        }

    }

    private class ConfirmClickListener(
        private val view: View, //点击的 View
        private val interval: Long, //时间间隔
        private val dialog: VersionUpdateDialog
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val time = System.currentTimeMillis()
            val lastTime = view.getLongTag()
            // A click counts only if more than interval ms have passed since the time stored on
            // the view. With 800, a click at 1000 after one accepted at 500 is dropped, because
            // the gap of 500 is not over 800. A click at 1400 passes. Checkable views skip the
            // time check entirely.
            if (time - lastTime > interval || view is Checkable) {
                view.setLongTag(time)
                dialog.confirmInvoke.invoke()
            }
        }
    }

    private class CancelClickListener(
        private val view: View, //点击的 View
        private val interval: Long, //时间间隔
        private val dialog: VersionUpdateDialog
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val time = System.currentTimeMillis()
            val lastTime = view.getLongTag()
            if (time - lastTime > interval || view is Checkable) {
                view.setLongTag(time)
                dialog.dismiss()
            }
        }
    }

}
