/*
 * Handles the web page's back button, ignoring clicks that come within debounceMillis of the last
 * counted one unless targetView is Checkable.
 */
package com.dalmevel.sx.union.module.news_detail

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

//防止短时间内重复点击View
class BackClickListener(
    private val targetView: View, private val debounceMillis: Long,
    private val activity: NewsDetailActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        val now = System.currentTimeMillis()
        // Last counted click time; with debounceMillis 500, a click 300 ms after it is dropped.
        val lastClickTime = targetView.getLongTag()
        // 时间戳对比
        if (now - lastClickTime > debounceMillis || targetView is Checkable) {
            // 拿到用户设置点击事件回调处理
            targetView.setLongTag(now)
            // 网页无法后退时关闭页面
            val web = activity.agentWeb
            if (web != null && !web.back()) {
                activity.finish()
            }
        }
    }
}
