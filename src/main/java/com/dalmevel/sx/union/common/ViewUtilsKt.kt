/*
 * Kotlin extensions for views: reading text with the spaces trimmed, storing a Long in a view tag,
 * a click throttle built on that tag, and density and drawable lookups through system resources
 * and the App instance.
 */
package com.dalmevel.sx.union.common

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dalmevel.sx.union.App

/**
 * 获取EditText去掉左右空格后的文本
 */
fun EditText.getTrimmedText(): String {
    return text.toString().trim()
}

/**
 * 获取TextView去掉左右空格后的文本
 */
fun TextView.getTrimmedText(): String {
    return text.toString().trim()
}

/**
 * 为View设置Long类型的tag
 * 使用固定的key，避免与其他地方设置的tag产生冲突
 */
fun <T : View> T.setLongTag(longValue: Long) {
    // setLongTag and getLongTag use the same fixed key, and singleClick also relies on it.
    this.setTag(1766613352, longValue)
}

/**
 * 获取View设置的Long类型tag，未设置时返回0
 * 与setLongTag方法配对使用
 */
fun <T : View> T.getLongTag(): Long {
    val longTag = this.getTag(1766613352)
    if (longTag is Long) {
        return longTag
    }
    return 0L
}

/**
 * The time of the last accepted click is kept in the long tag: clicks at 1000, 1500 and 1900 ms
 * run, are ignored (only 500 ms passed) and run (900 ms passed) in turn. An unset tag reads as 0,
 * so the first click always runs.
 */
fun View.singleClick(block: (View) -> Unit) {
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (getLongTag() == 0L || now - getLongTag() > 800L) {
            setLongTag(now)
            block(it)
        }
    }
}

/**
 * 获取屏幕密度
 * 返回设备的像素密度因子，用于dp转px计算
 * 
 * @return 屏幕密度值，例如1.0表示160dpi，1.5表示240dpi，2.0表示320dpi
 */
fun getScreenDensity(): Float {
    return Resources.getSystem().displayMetrics.density
}

/**
 * 获取屏幕密度的整数值（小数部分被截断）
 * 
 * @return 屏幕密度整数值，例如1表示160dpi，1表示240dpi，2表示320dpi
 */
fun getDensityInt(): Int {
    return getScreenDensity().toInt()
}
fun getDrawableById(resId: Int): Drawable? {
   return ContextCompat.getDrawable(App.getInstance(), resId)
}
