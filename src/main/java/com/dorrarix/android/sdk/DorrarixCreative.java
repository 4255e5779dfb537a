package com.dorrarix.android.sdk;

/** One ad shown in a DorrarixAdView: its HTML in a DorrarixWebView of its own. */
class DorrarixCreative {

    DorrarixAdView parentAdView;
    DorrarixWebView webview;
    boolean hasAutoplayed = false;

    DorrarixCreative(DorrarixAdView parentAdView, String html) {
        this.parentAdView = parentAdView;
        webview = new DorrarixWebView(parentAdView.getContext(), this);
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
