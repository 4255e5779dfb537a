package com.dorrarix.android.sdk;

import org.json.JSONObject;

/** The page's side of a DorrarixWebView: the activity that shows it full-screen, and user interaction. */
class DorrarixJavascriptInterface {

    private final DorrarixWebView webview;
    /** Set while a DorrarixBrowserActivity shows the web view. */
    DorrarixBrowserActivity expanderActivity = null;

    DorrarixJavascriptInterface(DorrarixWebView webview) {
        this.webview = webview;
    }

    /**
     * Whether the user has touched the web view; when not, the page's function callback, unless
     * "null", is called with error.
     */
    boolean checkPermissionsForUserInteraction(String callback, String error) {
        if (!webview.touched && !callback.equals("null")) {
            webview.loadUrl("javascript:" + callback + "(" + JSONObject.quote(error) + ")");
        }
        return webview.touched;
    }
}
