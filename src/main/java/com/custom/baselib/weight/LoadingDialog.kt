/*
 * Builds a modal loading dialog. The nested Builder collects the message, tip visibility and the
 * two cancel flags through chained setters. build() inflates dialog_loading, creates the dialog
 * with the MyDialogStyle theme, shows or hides the tip text, then applies the cancel flags. The
 * dialog keeps the Builder that made it, which getBuilder() returns.
 */
package com.custom.baselib.weight

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.custom.baselib.R

/**
 *   @describe  加载中dialog
 */
class LoadingDialog(context: Context, themeResId: Int, private val builder: Builder) :
    Dialog(context, themeResId) {

    fun getBuilder(): Builder {
        return builder
    }

    class Builder(private val context: Context) {
        /**
         * Defaults: no tip text, not cancelable by the back key or by outside touches, and an
         * empty message.
         */
        private var showTip = false
        private var cancelable = false
        private var canceledOnTouchOutside = false
        private var message = ""

        /**
         * 设置加载文字
         */
        fun setMessage(message: String): Builder {
            this.message = message
            return this
        }

        /**
         * 点击返回键是否可以取消
         */
        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * 文字加载字段是否显示
         */
        fun setShowTip(showTip: Boolean): Builder {
            this.showTip = showTip
            return this
        }

        /**
         * 点击空白处是否可以取消
         */
        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        /**
         * 创建Loading
         */
        fun build(): LoadingDialog {

            //1.Inflate the given XML file and then return the corresponding View object.
            val inflater = LayoutInflater.from(context)
            // Inflated with no parent, so it is attached only when setContentView runs below.
            val view: View = inflater.inflate(R.layout.dialog_loading, null)

            //2.设置主题样式
            val dialog = LoadingDialog(context, R.style.MyDialogStyle, this)

            //3.根据是否显示为字段区设置appearance
            val tipTextView = view.findViewById<TextView>(R.id.tipTextView)
            // The message is shown only when showTip is true; calling setMessage alone leaves the
            // text hidden.
            if (showTip) {
                tipTextView.visibility = View.VISIBLE
                tipTextView.text = message
            } else {
                tipTextView.visibility = View.GONE
            }

            dialog.setContentView(view)
            // With both flags false, neither the back key nor a touch outside the dialog dismisses
            // it.
            dialog.setCancelable(cancelable)
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
            return dialog
        }
    }
}
