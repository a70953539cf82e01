/*
 * Gates actions in an activity on the current user held by App: each check reads getCurrentUser(),
 * runs the given block only when it passes, and otherwise shows a toast or a confirm popup leading
 * to login or member certification. Each check also returns whether it passed, so callers can
 * branch on the result.
 */
package com.dalmevel.sx.union.base

import com.custom.baselib.base.BaseActivity
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import permissions.dispatcher.PermissionRequest

/**
 * Application级别的BaseActivity
 */
abstract class BaseActivityImpl : BaseActivity() {
    /**
     * 检查登录状态，未登录时提示前往登录页，token过期时提示重新登录
     * @param invoke 已登录时执行的操作
     * @return Boolean 是否通过检查
     */
    fun checkLogin(invoke: () -> Unit): Boolean {
        // There are three outcomes. With no user, a login popup is shown. A user with a null or
        // empty token gets an expiry toast and false. Only a user with a token runs invoke and
        // gets true.
        val userInfo = App.getInstance().getCurrentUser()

        if (userInfo != null) {
            if (userInfo.token.isNullOrEmpty()) {
                toastNormal("用户信息已过期，请重新登录")
                return false
            }
            invoke()
            return true
        }
        showConfirmPopup("", "您还没有登录", "") {
            openActivity(LoginActivity::class.java)
        }
        return false
    }

    /**
     * The token is not checked here. With no user it returns false without any prompt, and only a
     * user with memberInfo runs invoke.
     */
    fun checkRz(invoke: () -> Unit): Boolean {
        val userInfo = App.getInstance().getCurrentUser()
        if (userInfo != null) {
            if (userInfo.memberInfo == null) {
                showConfirmPopup("", "您尚未认证会员,请前往认证!", "") {
                    // When the user confirms, opens the certification page at
                    // PageUrls.memberCertificationUrl through NewsDetailActivity.
                    NewsDetailActivity.launch(
                        mContext, "", "",
                        PageUrls.memberCertificationUrl
                    )
                }
                return false
            } else {
                invoke()
            }
        } else {
            return false
        }
        return true

    }

    /**
     * 检查登录状态，未登录时提示前往登录页，token过期时提示重新登录
     * @return Boolean 是否通过检查
     */
    fun checkLogin(): Boolean {
        val userInfo = App.getInstance().getCurrentUser()

        if (userInfo != null) {
            if (userInfo.token.isNullOrEmpty()) {
                toastNormal("用户信息已过期，请重新登录")
                return false
            }
            return true
        }
        showConfirmPopup("", "您还没有登录", "") {
            openActivity(LoginActivity::class.java)
        }
        return false

    }

    /** 是否已登录（不弹出提示） */
    fun isLoggedIn(): Boolean = App.getInstance().getCurrentUser() != null

    /**
     * 权限请求处理
     * @param request 权限请求对象
     */
    fun proceedPermission(request: PermissionRequest) {
        // Lets a permissions-dispatcher rationale flow continue with the pending request.
        request.proceed()
    }

    /**
     * Both ids default to 0; subclasses that show content, such as BaseListActivity, return their
     * own layout id.
     */
    override fun getContentLayoutId(): Int = 0

    override fun getTopLayoutId(): Int = 0

}
