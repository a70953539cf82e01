/*
 * Shows a centered popup with a close button and an image loaded from the PopupInfo url. Tapping
 * the image passes that same PopupInfo to the listener set through setClickListener. When
 * info.loading is true, the whole popup content is drawn in grayscale through a hardware layer.
 */
package com.dalmevel.sx.union.module.home_tab.home

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import com.facebook.fresco.helper.Phoenix
import com.dalmevel.sx.union.R
import com.dalmevel.sx.union.common.singleClick
import com.dalmevel.sx.union.common.getDensityInt
import com.lxj.xpopup.core.CenterPopupView
import kotlinx.android.synthetic.main.layout_home_activity_dialog.view.*

class HomeActivityPop(context: Context,private val info:PopupInfo) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.layout_home_activity_dialog
    }
    // Null until setClickListener is called, so image taps do nothing before then. It is read at
    // click time, so it can be set after the popup is created.
    private var clickListener:((PopupInfo)->Unit)?=null
    fun setClickListener(invoke: (PopupInfo) -> Unit) {
        clickListener=invoke
    }
    override fun onCreate() {
        super.onCreate()
        iv_close.singleClick{
            dismiss()
        }
        // Sizes are in pixels: fixed units times density, so density 3 gives 846×1143.
        sdv.layoutParams.apply {
            this.width= 282*getDensityInt()
            this.height= 381*getDensityInt()
        }
        Phoenix.with(sdv).load(info.url)
        sdv.singleClick{
            clickListener?.invoke(info)
        }
        if(info.loading){
            // Render the popup content in grayscale
            val paint = Paint()
            val colorMatrix = ColorMatrix()
            // Zero saturation maps every color to a gray of the same luminance.
            colorMatrix.setSaturation(0f)
            val colorMatrixColorFilter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = colorMatrixColorFilter
            // The layer paint's color filter applies to everything drawn in contentLayout,
            // including the close button.
            contentLayout?.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        }
    }

}
