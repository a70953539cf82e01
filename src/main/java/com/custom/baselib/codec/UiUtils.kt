/*
 * Collects UI helpers: a random UUID string, drawables with bounds set, a preconfigured loading
 * dialog, a styled pull-to-refresh header and footer, soft keyboard hiding, and a store of read
 * markers. The markers are kept in KeyValueStore as one comma-terminated string under
 * "information_status". saveInformationStatus appends to that string, and setStatusTextColor
 * checks it through containsInformationStatus to grey out items already read.
 */
package com.custom.baselib.codec

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.custom.baselib.R
import com.custom.baselib.weight.LoadingDialog
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.UUID

object UiUtils {

    fun generateUuid(): String = UUID.randomUUID().toString()

    fun getDrawableWithBounds(ctx: Context, resId: Int): Drawable? {
        val drawable = ContextCompat.getDrawable(ctx, resId)
        // Bounds are set to the drawable's minimum size because TextView.setCompoundDrawables
        // draws nothing for a drawable without bounds.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        return drawable
    }

    fun createLoadingDialog(ctx: Context, msg: String): LoadingDialog {
        val builder = LoadingDialog.Builder(ctx)
        builder.setMessage(msg)
        // The dialog can be dismissed both with back and by touching outside it.
        builder.setCancelable(true)
        builder.setShowTip(true)
        builder.setCanceledOnTouchOutside(true)
        return builder.build()
    }

    fun setupRefreshLayout(ctx: Context, refresh: SmartRefreshLayout) {
        refresh.setReboundDuration(500)
        // Both automatic and manual load-more are off, so only pull-to-refresh is active until a
        // caller turns load-more on.
        refresh.setEnableAutoLoadMore(false)
        refresh.setEnableLoadMore(false)
        refresh.setRefreshHeader(createHeader(ctx))
        refresh.setRefreshFooter(createFooter(ctx))
    }

    private fun createHeader(context: Context): ClassicsHeader {
        val header = ClassicsHeader(context)
        header.setTextSizeTitle(14f)
        header.setEnableLastTime(false)
        header.setArrowResource(R.mipmap.ic_pulltorefresh_arrow)
        header.setDrawableSize(15f)
        header.setDrawableMarginRight(7f)
        header.setFinishDuration(500)
        return header
    }

    private fun createFooter(context: Context): ClassicsFooter {
        val footer = ClassicsFooter(context)
        footer.setTextSizeTitle(14f)
        footer.setArrowResource(R.mipmap.ic_pulltorefresh_arrow)
        footer.setDrawableSize(15f)
        footer.setDrawableMarginRight(7f)
        footer.setFinishDuration(500)
        // Fully opaque white as an ARGB value; toInt is needed because the literal is a Long
        // outside Int range.
        footer.setBackgroundColor(0xFFFFFFFF.toInt())
        return footer
    }

    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    fun saveInformationStatus(status: String?) {
        // Null or empty statuses are ignored, so no empty entry is ever written.
        if (status.isNullOrEmpty()) return
        val statuses = KeyValueStore.getStringValue("information_status")
        if (statuses.isNullOrEmpty()) {
            KeyValueStore.putString("information_status", status + ",")
        } else {
            // Duplicates are skipped by a substring test on the whole stored string; for example,
            // saving "7" twice leaves "7," only once.
            if (!statuses.contains(status)) {
                KeyValueStore.putString("information_status", statuses + status + ",")
            }
        }
    }

    /**
     * 设置已读状态颜色，点击过则置灰
     */
    fun setStatusTextColor(view: TextView?, status: String?) {
        if (view == null) return
        if (containsInformationStatus(status)) {
            // 点击过
            view.setTextColor(Color.parseColor("#999999"))
        } else {
            view.setTextColor(Color.parseColor("#333333"))
        }
    }

    private fun containsInformationStatus(status: String?): Boolean {
        // A missing status and a missing stored list both count as unread.
        if (status.isNullOrEmpty()) return false
        val statuses = KeyValueStore.getStringValue("information_status")
        return if (statuses.isNullOrEmpty()) false else {
            statuses.contains(status)
        }
    }
}
