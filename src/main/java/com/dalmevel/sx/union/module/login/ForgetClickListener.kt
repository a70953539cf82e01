/*
 * Opens RegisterForgetActivity with flag false and the forgot-password title on a click. A click
 * counts only when more than duration ms have passed since the time stored on the view, or always
 * for a Checkable view.
 */
package com.dalmevel.sx.union.module.login

import android.view.View
import android.widget.Checkable
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.setLongTag

class ForgetClickListener(
    private val targetView: View,
    private val duration: Long,
    private val activity: LoginActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - targetView.getLongTag() > duration || targetView is Checkable) {
            targetView.setLongTag(currentTimeMillis)
            RegisterForgetActivity.start(activity.mContext, false, "忘记密码")
        }
    }

}
