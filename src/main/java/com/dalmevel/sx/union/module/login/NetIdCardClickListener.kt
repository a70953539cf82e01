/*
 * On a throttled click, starts the network ID login through queryAuthData when the ID app is
 * installed. Otherwise it shows a toast and opens the app's download page.
 */
package com.dalmevel.sx.union.module.login

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag
import com.dalmevel.sx.union.utils.WClientUtils

class NetIdCardClickListener(private val targetView: View, private val duration: Long,private val activity:LoginActivity) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val currentTimeMillis = System.currentTimeMillis()
        // With duration 800, a click 500 ms after the last accepted one is ignored, while one 900
        // ms after it goes through.
        if (currentTimeMillis - targetView.getLongTag() > duration || targetView is Checkable) {
            targetView.setLongTag(currentTimeMillis)
            if (WClientUtils.isAppInstalled(activity.mContext)) {
                activity.queryAuthData()
            } else {
                activity.toastNormal("未查询到国家网络身份认证App信息，请前往浏览器安装国家网络身份认证App")
                WClientUtils.openDownloadPage(activity)
            }
        }
    }

}
