/*
 * Supplies OkHttp clients with 30-second connect and read timeouts, plus TLS helpers that build
 * trust managers from certificate files in the app assets.
 */
package com.custom.baselib.codec

import com.custom.baselib.BaseApplication
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object OkHttpUtil {
    /**
     * Built on the first getClient call and reused after that.
     */
    private val shared by lazy { createClient() }

    fun getClient(): OkHttpClient = shared

    /**
     * Builds a new client on each call, unlike getClient.
     */
    fun createClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .hostnameVerifier(createHostnameVerifier())
        .build()

    fun createHostnameVerifier(): HostnameVerifier = OkHostnameVerifier.INSTANCE

    fun createSslSocketFactory(): SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(createTrustManager()), null) }.socketFactory

    /** Trusts the named certificate files in assets; when none of them ships, the system trust store. */
    fun createTrustManager(vararg certNames: String): X509TrustManager {
        // A name that cannot be opened or parsed as X.509 is skipped, so it cannot fail the whole
        // call.
        val certs = certNames.mapNotNull { name ->
            runCatching { BaseApplication.baseApp.assets.open(name).use { CertificateFactory.getInstance("X.509").generateCertificate(it) } }.getOrNull()
        }
        // A null store makes the factory use the system's default trust store.
        val store = if (certs.isEmpty()) null else KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            // Aliases follow the list order, for example cert0 and cert1 for two files.
            certs.forEachIndexed { i, cert -> setCertificateEntry("cert$i", cert) }
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        // Returns the first X509 trust manager the factory yields.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
