/*
 * Converts dp to pixels and reads the screen size in pixels, taking the width from the default
 * display's metrics and the height from the resources' display metrics.
 */
package com.custom.baselib.codec

import android.content.Context
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager

object ScreenUtils {

    fun dpToPx(ctx: Context, dp: Float): Int {
        // toInt truncates, so 3dp at density 1.5 is 4.5 and returns 4.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, ctx.resources.displayMetrics
        ).toInt()
    }

    fun getScreenWidth(context: Context): Int {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun getScreenHeight(ctx: Context): Int {
        return ctx.resources.displayMetrics.heightPixels
    }
}
