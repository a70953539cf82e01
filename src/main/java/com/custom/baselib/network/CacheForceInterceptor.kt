/*
 * Sets each outgoing request's cache policy from the current connection state. Offline requests
 * get FORCE_CACHE, which serves a stored response however stale, or a 504 from OkHttp when none is
 * stored. Online requests get FORCE_NETWORK, which bypasses the cache.
 */
package com.custom.baselib.network

import com.custom.baselib.codec.NetworkHelper
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 *
 * 强制走缓存或者网络的拦截器
 *
 */
class CacheForceInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        request = if (!NetworkHelper.isNetworkAvailable()) {
            request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()
        } else {
            request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build()
        }
        return chain.proceed(request)

    }
}
