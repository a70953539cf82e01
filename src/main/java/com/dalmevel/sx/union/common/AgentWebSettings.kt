package com.dalmevel.sx.union.common

import android.annotation.SuppressLint
import android.webkit.WebSettings
import android.webkit.WebView
import com.just.agentweb.IAgentWebSettings

/**
 * WebView settings of the in-app pages (news and shop): JavaScript, DOM storage, file access,
 * geolocation and mixed content.
 */
class AgentWebSettings : IAgentWebSettings {
    @SuppressLint("SetJavaScriptEnabled")
    override fun toSetting(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            allowFileAccess = true
            setGeolocationEnabled(true)
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }
}

/** The shop page uses the same settings. */
typealias CustomWebSettings = AgentWebSettings
