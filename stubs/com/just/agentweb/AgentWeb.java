// Stand-in for AgentWeb (com.just.agentweb): a real WebView in the given parent, with a progress indicator, error view, JS interfaces and quickCallJs.
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentWeb {
    public enum SecurityType { STRICT_CHECK }

    private final FrameLayout frame;
    private final WebView webView;
    private final int errorLayout, errorClickId;
    private View errorView;

    public static Builder with(Activity activity) { return new Builder(activity); }

    private AgentWeb(Builder b) {
        frame = new FrameLayout(b.activity);
        webView = b.webView != null ? b.webView : new WebView(b.activity);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (b.settings != null) b.settings.toSetting(webView);
        for (Map.Entry<String, Object> e : b.js.entrySet()) webView.addJavascriptInterface(e.getValue(), e.getKey());
        b.webViewClient.agentWeb = this;
        b.webViewClient.interceptUnknownUrl = b.interceptUnknownUrl;
        webView.setWebViewClient(b.webViewClient);
        if (b.indicatorHeightDp > 0) {
            ProgressBar bar = new ProgressBar(b.activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgressTintList(ColorStateList.valueOf(b.indicatorColor));
            frame.addView(bar, new FrameLayout.LayoutParams(-1, Math.round(b.indicatorHeightDp * b.activity.getResources().getDisplayMetrics().density)));
            b.webChromeClient.indicator = bar;
        }
        webView.setWebChromeClient(b.webChromeClient);
        errorLayout = b.errorLayout;
        errorClickId = b.errorClickId;
        b.parent.addView(frame, b.params);
    }

    void showError() {
        if (errorView == null && errorLayout != 0) {
            errorView = LayoutInflater.from(frame.getContext()).inflate(errorLayout, frame, false);
            frame.addView(errorView);
            View retry = errorView.findViewById(errorClickId);
            if (retry != null) retry.setOnClickListener(v -> { errorView.setVisibility(View.GONE); webView.reload(); });
        }
        if (errorView != null) errorView.setVisibility(View.VISIBLE);
    }

    public AgentWeb ready() { return this; }

    public AgentWeb go(String url) { webView.loadUrl(url); return this; }

    public AgentWeb getWebCreator() { return this; }

    public WebView getWebView() { return webView; }

    public AgentWeb getUrlLoader() { return this; }

    public void loadUrl(String url) { webView.loadUrl(url); }

    public void reload() { webView.reload(); }

    public AgentWeb getJsAccessEntrace() { return this; }

    public void quickCallJs(String method, String... params) {
        StringBuilder js = new StringBuilder(method).append('(');
        for (int i = 0; i < params.length; i++) js.append(i == 0 ? "" : ",").append(JSONObject.quote(params[i]));
        webView.evaluateJavascript(js.append(')').toString(), null);
    }

    public AgentWeb getWebLifeCycle() { return this; }

    public void onPause() { webView.onPause(); }

    public void onResume() { webView.onResume(); }

    public void onDestroy() { webView.stopLoading(); frame.removeView(webView); webView.destroy(); }

    public boolean back() {
        if (!webView.canGoBack()) return false;
        webView.goBack();
        return true;
    }

    public static final class Builder {
        private final Activity activity;
        private final Map<String, Object> js = new LinkedHashMap<>();
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private int indicatorColor, indicatorHeightDp, errorLayout, errorClickId;
        private IAgentWebSettings settings;
        private WebChromeClient webChromeClient = new WebChromeClient();
        private WebViewClient webViewClient = new WebViewClient();
        private boolean interceptUnknownUrl;
        private WebView webView;

        private Builder(Activity activity) { this.activity = activity; }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) { this.parent = parent; this.params = params; return this; }
        public Builder useDefaultIndicator(int color, int heightDp) { indicatorColor = color; indicatorHeightDp = heightDp; return this; }
        public Builder setAgentWebWebSettings(IAgentWebSettings settings) { this.settings = settings; return this; }
        /**
         * The type is ignored in this stub, unlike AgentWeb, which uses it when checking the
         * JavaScript interfaces it adds.
         */
        public Builder setSecurityType(SecurityType type) { return this; }
        public Builder setMainFrameErrorView(int layout, int clickId) { errorLayout = layout; errorClickId = clickId; return this; }
        public Builder addJavascriptInterface(String name, Object object) { js.put(name, object); return this; }
        public Builder setWebChromeClient(WebChromeClient client) { webChromeClient = client; return this; }
        public Builder setWebViewClient(WebViewClient client) { webViewClient = client; return this; }
        /**
         * Any value here turns on interception of other apps' URL schemes, whereas in AgentWeb
         * only DISALLOW blocks them and the other ways ask the user or open the app.
         */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) { interceptUnknownUrl = true; return this; }
        public Builder interceptUnkownUrl() { interceptUnknownUrl = true; return this; }
        public Builder setWebView(WebView webView) { this.webView = webView; return this; }
        public AgentWeb createAgentWeb() { return new AgentWeb(this); }
    }
}
