/*
 * Runs doLogin on a throttled click, after first rejecting passwords shorter than 8 trimmed
 * characters.
 */
package com.dalmevel.sx.union.module.login

import android.view.View
import android.widget.Checkable
import com.custom.baselib.codec.UiUtils
import com.dalmevel.sx.union.common.getLongTag
import com.dalmevel.sx.union.common.getTrimmedText
import com.dalmevel.sx.union.common.setLongTag
import kotlinx.android.synthetic.main.layout_login.*

class LoginClickListener(
    private val targetView: View,
    private val duration: Long,
    private val activity: LoginActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - targetView.getLongTag() > duration || targetView is Checkable) {
            // The time is stored before the check, so a rejected click still starts a new throttle
            // window.
            targetView.setLongTag(currentTimeMillis)
            //密码少于8位
            if (activity.et_pwd.getTrimmedText().isEmpty() || activity.et_pwd.getTrimmedText().length < 8) {
                UiUtils.hideKeyboard(activity.mContext, activity.et_pwd)
                activity.toastNormal("密码长度在8位以上")
                return
            }
            activity.doLogin()
        }
    }

}
