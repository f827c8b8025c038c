package cn.pedant.SafeWebViewBridge;

import android.webkit.WebView;

import org.json.JSONArray;

/**
 * Stand-in for SafeWebViewBridge's JsCallback: a JS function that the page passed to a bridge
 * method; apply calls it in the page with the given arguments.
 */
public class JsCallback {

    private final WebView webView;
    private final String injectedName;
    private final int index;

    JsCallback(WebView webView, String injectedName, int index) {
        this.webView = webView;
        this.injectedName = injectedName;
        this.index = index;
    }

    public void apply(Object... args) {
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        webView.loadUrl("javascript:" + injectedName + ".__callback(" + index + "," + array + ");");
    }
}
