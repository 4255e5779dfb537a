package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** The web view that shows an ad's HTML, with JavaScript on and the SDK's chrome client. */
class DorrarixWebView extends WebView {

    DorrarixWebChromeClient chromeClient;
    DorrarixJavascriptInterface jsInterface = new DorrarixJavascriptInterface(this);
    /** True while the ad is on screen. */
    boolean displayed = false;
    /** True once the user has touched the ad. */
    boolean touched = false;
    WebChromeClient.CustomViewCallback mCustomViewCallback = null;

    /** creative is null in DorrarixBrowserActivity. */
    DorrarixWebView(Context context, DorrarixCreative creative) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            chromeClient = new DorrarixWebChromeClientSdk5(this, creative);
        } else {
            chromeClient = new DorrarixWebChromeClient(this, creative);
        }
        setWebChromeClient(chromeClient);
    }

    public boolean onTouchEvent(MotionEvent event) {
        touched = true;
        return super.onTouchEvent(event);
    }

    DorrarixJavascriptInterface getJavascriptInterface() {
        return jsInterface;
    }

    /** The expander activity while one shows this web view, else the view's context. */
    Context getTopContext() {
        if (jsInterface.expanderActivity != null) {
            return jsInterface.expanderActivity;
        }
        return getContext();
    }

    /** Shows a video's custom view full-screen over the top activity. */
    void showCustomViewVideo(View view, WebChromeClient.CustomViewCallback callback) {
        mCustomViewCallback = callback;
        ((Activity) getTopContext()).addContentView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Stops the video playing in a custom view and tells the web view that it is gone. */
    void killCustomViewVideo(View view, WebChromeClient.CustomViewCallback callback) {
        View video = ((FrameLayout) view).getFocusedChild();
        if (video instanceof VideoView) {
            ((VideoView) video).stopPlayback();
        }
        callback.onCustomViewHidden();
    }
}
