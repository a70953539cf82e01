/*
 * Shows a bottom sheet, built on XPopup's BottomPopupView, whose layout comes from getImplLayoutId
 * and whose clicks are wired in onCreate. Each share row passes its index, 0 or 1, to the caller's
 * callback and then closes the sheet; cancel only closes it.
 */
package com.dalmevel.sx.union.weight

import android.content.Context
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.singleClick
import com.lxj.xpopup.core.BottomPopupView

class ShareBottomPop : BottomPopupView {
    /**
     * Assigned only by the two-argument constructor.
     */
    private lateinit var callBack: (Int)->Unit
    constructor(context: Context):super(context)
    constructor(context: Context,invoke:(Int)->Unit):this(context){
        this.callBack=invoke
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<ConstraintLayout>(R.id.share_we_chat_cl).singleClick {
            callBack.invoke(0)
            dismiss()
        }
        findViewById<ConstraintLayout>(R.id.share_circle_cl).singleClick {
            callBack.invoke(1)
            dismiss()
        }
        findViewById<TextView>(R.id.tv_cancel).singleClick {
            dismiss()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.layout_news_share
    }
}
