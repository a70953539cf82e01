// Stand-in for JsBridge's BridgeWebView: a WebView keeping the native handlers a page can call.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    public final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) { super(context); }

    public void registerHandler(String name, BridgeHandler handler) { handlers.put(name, handler); }
}
