/*
 * Builds Retrofit service proxies against the application's server URL, all using the Gson
 * converter factory. createService wires an OkHttp client with a 50 MB response cache, logging,
 * the two cache interceptors, request signing, 30-second timeouts and a trust manager built from
 * two bundled certificate files. createPlainService takes whatever client OkHttpUtil.createClient
 * returns. Each call builds a new Retrofit and a new client.
 */
package com.custom.baselib.network

import com.custom.baselib.BaseApplication
import com.custom.baselib.codec.OkHttpUtil
import com.google.gson.Gson
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

object RetrofitClient {

    fun <T> createService(service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(BaseApplication.baseApp.getServerUrl())
            .client(buildClient(true))
            .addConverterFactory(GsonConverterFactory(Gson()))
            .build().create(service)
    }

    fun <T> createPlainService(service: Class<T>): T {
        return Retrofit.Builder()
            .baseUrl(BaseApplication.baseApp.getServerUrl())
            .client(OkHttpUtil.createClient())
            .addConverterFactory(GsonConverterFactory(Gson()))
            .build().create(service)
    }

    /**
     * 构建okhttp客户端
     */
    private fun buildClient(useCache: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.cache(createCache())
        // Application interceptors run in the order added, so the logger sees each request before
        // CacheForceInterceptor and SignInterceptor rewrite it, and it logs the unencoded body
        // without the signing headers.
        builder.addInterceptor(createLoggingInterceptor())
        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.writeTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)
        //设置离线缓存
        builder.addNetworkInterceptor(CacheControlInterceptor())
        builder.addInterceptor(CacheForceInterceptor())
        //添加拦截器
        builder.addInterceptor(SignInterceptor())
        builder.hostnameVerifier(OkHttpUtil.createHostnameVerifier())
        builder.sslSocketFactory(OkHttpUtil.createSslSocketFactory(), OkHttpUtil.createTrustManager("shxgh.org_RSA2023.crt", "shxgh.org_RSA2022.crt"))
        return builder.build()
    }

    /**
     * http日志拦截器
     */
    private fun createLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // Bodies and headers (the token among them) reach the device log in debuggable builds only.
        interceptor.level = if (BaseApplication.baseApp.isDebuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        return interceptor
    }

    /**
     * 设置http request cache ，设置离线缓存
     */
    private fun createCache(): Cache {
        // 1024 * 1024 * 50 = 52,428,800 bytes.
        val size = 1024 * 1024 * 50 //50M缓存大小
        return Cache(BaseApplication.baseApp.externalCacheDir, size.toLong())
    }
}
