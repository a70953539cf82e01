/*
 * Gives fragments the same login and certification gates as the activity base, plus jump(), which
 * routes a tapped item to a web page by its type and login flag. For type 1 items the URL is
 * fetched from ApiService in a coroutine behind a loading dialog. For other types the given URL is
 * opened, possibly behind checkLogin and checkRz. A private view cache is cleared in
 * onDestroyView.
 */
package com.dalmevel.sx.union.base

import android.view.View
import com.custom.baselib.base.BaseFragment
import com.custom.baselib.codec.LogUtils
import com.custom.baselib.network.CoroutineErrorHandler
import com.custom.baselib.network.RetrofitClient
import com.dalmevel.sx.union.App
import com.dalmevel.sx.union.common.PageUrls
import com.dalmevel.sx.union.module.login.LoginActivity
import com.dalmevel.sx.union.module.news_detail.NewsDetailActivity
import com.dalmevel.sx.union.module.news_detail.ShoppingActivity
import com.dalmevel.sx.union.network.ApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseFragmentImpl:BaseFragment (){

    /**
     * 检查用户登录状态
     * @param invoke 已登录时执行的回调
     * @return 是否已登录
     */
    fun checkLogin(invoke: () -> Unit): Boolean {
        // Only tests that a user exists; unlike the activity version, the token is not checked.
        if (App.getInstance().getCurrentUser() != null) {
            invoke()
            return true
        }
        showConfirmDialog("", "您还没有登录", "") {
            navigateTo(LoginActivity::class.java)
        }
        return false
    }

    /**
     * 检查用户登录和认证状态
     * @param invoke 已认证时执行的回调
     * @return 是否已认证
     */
    fun checkRz(invoke: () -> Unit): Boolean {
        val userInfo = App.getInstance().getCurrentUser()
        if (userInfo != null) {
            // A logged-out user gets false with no prompt, while a user without memberInfo is sent
            // toward the certification page on confirm.
            if (userInfo.memberInfo == null) {
                showConfirmDialog("", "您尚未认证会员,请前往认证!", "") {
                    NewsDetailActivity.launch(
                        mContext, "", "",
                        PageUrls.memberCertificationUrl
                    )
                }
                return false
            }
            invoke()
            return true
        }
      return false

    }




    /**
     * For example, take itemType 2 and loginFlag 2 with a logged-in user who has no memberInfo.
     * checkLogin runs its block, checkRz shows the certification prompt, and no page opens.
     */
    fun jump(itemId: String, itemType: Int, loginFlag: Int, title: String, url: String?){
        LogUtils.logObject("loginFlag:$loginFlag")
        LogUtils.logObject("url:$url")
        when (itemType) {
            // Type 1 ignores url and loginFlag; the target comes from the server by itemId.
            1 -> getUrl(itemId)
            else -> {
                // For other types, a null or empty url ends the call with nothing shown.
                if (url.isNullOrEmpty()) return
                when (loginFlag) {
                    1 -> {
                        checkLogin {
                            openUrl(url, title)
                        }
                    }
                    2 -> {
                        checkLogin {
                            checkRz {
                                openUrl(url, title)
                            }
                        }
                    }
                    // Flag 3 opens the page only for a logged-in user whose memberInfo is null.
                    3 -> {
                        checkLogin {
                            val userInfo = App.getInstance().getCurrentUser()
                            if (userInfo != null) {
                                if (userInfo.memberInfo != null) {
                                    showNormalToast("")
                                } else {
                                    openUrl(url, title)
                                }
                            }
                        }
                    }
                    else -> {
                        // Any other flag value, including 0, opens the page with no login check.
                        LogUtils.logObject("点击item:url:$url")
                        openUrl(url, title)
                    }
                }
            }
        }
    }

    /**
     * 打开URL
     * @param targetUrl 目标URL
     * @param title 标题
     */
    private fun openUrl(targetUrl: String, title: String) {
        if (targetUrl.contains("")) {
            ShoppingActivity.start(mContext, targetUrl)
        } else {
            NewsDetailActivity.launch(mContext, "", title, targetUrl)
        }
    }


    private fun getUrl(id: String): Job {
        // On failure the handler hides the loading dialog that the block showed and toasts the
        // error message.
        return launch(CoroutineErrorHandler { it ->
            dismissLoadingDialog()
            showNormalToast(it.msg)
        }) {
            showLoadingDialog()
            // The service is created and called on ioDispatcher so the request stays off the main
            // thread; the result comes back for the UI work below.
            val res = withContext(ioDispatcher) {
                val resourceService: ApiService = RetrofitClient.createService(
                    ApiService::class.java
                )
                resourceService.getItemUrl(id)
            }
            dismissLoadingDialog()
            val data = res.data
            // The name field becomes the page title and the url field the address. With null data
            // the dialog just closes and nothing opens.
            if (data != null) {
                NewsDetailActivity.launch(
                    mContext,
                    "",
                    data["name"].asString,
                    data["url"].asString
                )
            }
        }
    }
    /**
     * 清理视图缓存
     * 应在onDestroyView()中调用
     */
    open fun clearViewCache() {
        viewCache.clear()
    }
    /**
     * Clearing after super ensures the cache holds no views from the destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 清理缓存，防止内存泄漏
        clearViewCache()
    }


    /**
     * 内部视图缓存
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * 获取顶部布局ID
     */
    override fun getTopLayoutId(): Int = 0


}
