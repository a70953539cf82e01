// Stand-in for AgentWeb's AgentWebConfig: cookie lookup.
package com.just.agentweb;

import android.webkit.CookieManager;

public final class AgentWebConfig {
    public static String getCookiesByUrl(String url) { return CookieManager.getInstance().getCookie(url); }
}
