// Stand-in for JsBridge's BridgeWebViewClient: injects WebViewJavascriptBridge.callHandler and hands its yy://name/id/data calls to the handlers.
package com.github.lzyzsd.jsbridge;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

public class BridgeWebViewClient extends android.webkit.WebViewClient {
    private static final String BRIDGE_JS = "window.WebViewJavascriptBridge||(window.WebViewJavascriptBridge={n:0,c:{},"
            + "callHandler:function(h,d,f){var i=++this.n;this.c[i]=f;location.href='yy://'+h+'/'+i+'/'+encodeURIComponent(d==null?'':d)},"
            + "_cb:function(i,d){var f=this.c[i];delete this.c[i];f&&f(d)}},"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady')))";
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) { this.webView = webView; }

    @Override
    public void onPageFinished(WebView view, String url) { webView.evaluateJavascript(BRIDGE_JS, null); }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This stub answers each call straight from its URL; JsBridge itself passes messages as a
        // JSON queue fetched back from the page.
        if (url == null || !url.startsWith("yy://")) return false;
        String[] part = url.substring(5).split("/", 3);
        BridgeHandler handler = webView.handlers.get(part[0]);
        if (handler != null) handler.handler(part.length > 2 ? Uri.decode(part[2]) : null,
                data -> webView.evaluateJavascript("WebViewJavascriptBridge._cb(" + JSONObject.quote(part.length > 1 ? part[1] : "") + "," + JSONObject.quote(data) + ")", null));
        return true;
    }
}
