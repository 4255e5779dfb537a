package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows an ad's HTML, given as the Intent extra EXTRA_HTML, full-screen in a DorrarixWebView, with
 * a progress bar while the page loads and video custom views in the page's place.
 */
public class DorrarixBrowserActivity extends Activity {

    static final String EXTRA_HTML = "com.dorrarix.android.sdk.html";

    DorrarixWebView webview;
    FrameLayout layout;
    ProgressBar progressBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new DorrarixWebView(this, null);
        webview.displayed = true;
        webview.jsInterface.expanderActivity = this;
        webview.chromeClient.setDorrarixUI(new DorrarixUI());
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        layout = new FrameLayout(this);
        layout.addView(webview);
        layout.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        webview.loadDataWithBaseURL(null, getIntent().getStringExtra(EXTRA_HTML), "text/html", "UTF-8", null);
    }

    protected void onDestroy() {
        webview.jsInterface.expanderActivity = null;
        super.onDestroy();
    }

    void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void stopLoading() {
        progressBar.setVisibility(View.GONE);
    }

    /** Shows a web page's custom view, such as a video, in place of the web view. */
    class DorrarixUI {
        View customView = null;
        WebChromeClient.CustomViewCallback callback = null;

        /** An unspecified requestedOrientation keeps the activity's orientation. */
        void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
            customView = view;
            this.callback = callback;
            webview.setVisibility(View.GONE);
            layout.addView(view, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientation(requestedOrientation);
            }
        }

        void onHideCustomView() {
            if (customView == null) {
                return;
            }
            layout.removeView(customView);
            customView = null;
            webview.setVisibility(View.VISIBLE);
            callback.onCustomViewHidden();
        }
    }
}
