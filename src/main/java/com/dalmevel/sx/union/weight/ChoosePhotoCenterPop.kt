/*
 * An XPopup centered chooser between camera and photo album. Callers register callbacks with the
 * setters before showing it. A pick is reported as an int code, and closing through dismiss
 * triggers the cancel callback.
 */
package com.dalmevel.sx.union.weight

import android.content.Context
import android.widget.TextView
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.singleClick
import com.lxj.xpopup.core.CenterPopupView

class ChoosePhotoCenterPop(ctx: Context) : CenterPopupView(ctx) {
    /**
     * Both callbacks stay null until their setters are called, and null ones are skipped through
     * ?. when invoked.
     */
    private var cancelInvoke: (() -> Unit)? = null
    private var selectInvoke: ((Int) -> Unit)? = null
    override fun getImplLayoutId(): Int {
        return R.layout.layout_choose_photo_center
    }

    fun setCancelInvoke(cancelInvoke: () -> Unit) {
        this.cancelInvoke = cancelInvoke
    }

    fun setSelectInvoke(selectInvoke: (Int) -> Unit) {
        this.selectInvoke = selectInvoke
    }

    /**
     * Every dismiss through this override runs the cancel callback after the popup closes.
     */
    override fun dismiss() {
        super.dismiss()
        cancelInvoke?.invoke()
    }

    override fun onCreate() {
        super.onCreate()
        val cancel = findViewById<TextView>(R.id.cancel)
        cancel.singleClick {
            cancelInvoke?.invoke()
            dismiss()
        }
        val camera = findViewById<TextView>(R.id.camera)
        camera.singleClick {
            // Picking an option does not close the popup, so the caller must dismiss it.
            selectInvoke?.invoke(0)//0相机
        }
        val photo = findViewById<TextView>(R.id.photo)
        photo.singleClick {
            selectInvoke?.invoke(1)//1相册
        }

    }
}
