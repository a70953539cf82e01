/*
 * Rewrites the Cache-Control header of each network response before OkHttp's cache stores it.
 * While the device reports a connection, the response is marked max-age=0, so its stored copy is
 * stale at once. Otherwise it is marked with a max-age of seven days.
 */
package com.custom.baselib.network

import com.custom.baselib.codec.NetworkHelper
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 *
 * 设置缓存的拦截器。
 *
 */
class CacheControlInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var response: Response = chain.proceed(chain.request())
        //有网的时候处理
        response = if (NetworkHelper.isNetworkAvailable()) {
            val build = CacheControl.Builder()
                .maxAge(0, TimeUnit.SECONDS) //这里设置为0s，不使用缓存
                .build()
            response.newBuilder()
                .header("Cache-Control", build.toString())
                .removeHeader("Pragma") //清除头信息
                .build()
        } else {
            val build = CacheControl.Builder()
                .maxAge(7, TimeUnit.DAYS) //设置缓存的有效时间
                .build()
            response.newBuilder()
                .header("Cache-Control", build.toString())
                .removeHeader("Pragma")
                .build()
        }
        return response
    }
}
