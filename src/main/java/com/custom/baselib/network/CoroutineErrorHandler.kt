/*
 * Acts as a coroutine context element that turns any uncaught coroutine failure into a
 * CustomException for the onError callback, logging each message first.
 */
package com.custom.baselib.network

import com.custom.baselib.BaseApplication
import com.custom.baselib.codec.LogUtils
import es.dmoral.toasty.Toasty
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Coroutine Exception Handler 类，用于处理异常
class CoroutineErrorHandler(private var onError: (CustomException) -> Unit) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LogUtils.logInfo("handleException:" + exception.message)
        if (exception is CustomException) { // 如果是自定义的 CustomException,执行回调。
            val ex: CustomException = exception
            // For codes 0, 200 and 210 the exception's own msg is cleared to an empty string
            // before the callback sees it.
            if (ex.code == 0 || 200 == ex.code || 210 == ex.code) ex.msg = ""
            onError(exception)
            // Runs after onError, so the callback receives a 401 before the stored user info is
            // cleared and the re-login toast appears.
            if (ex.code == 401) { // 登录异常
                BaseApplication.baseApp.setUserInfo(null)
                Toasty.normal(BaseApplication.baseApp, "用户信息已过期，请重新登录")
                    .show()
            }
        } else { // 其他异常统一转换为 CustomException 回调
            // Wrapped failures take code CODE (3000), and a null message becomes the text "null".
            onError(CustomException(CustomException.CODE, exception.message + ""))
        }
    }
}
