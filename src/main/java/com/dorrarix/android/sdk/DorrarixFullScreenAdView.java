/*
 * Requests a full-screen ad for an activity. When the answer succeeds, it starts a
 * DorrarixBrowserActivity carrying the ad's HTML as EXTRA_HTML. It mirrors DorrarixAdView: one
 * DorrarixAdRequest, a main-looper handler that ends the request and flushes the timing group on
 * each answer, and setters that forward to the request.
 */
package com.dorrarix.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * A full-screen ad for an activity: requestAndDisplayAd() requests one and shows the answer in a
 * DorrarixBrowserActivity. Without an ad nothing starts.
 */
public class DorrarixFullScreenAdView {

    /**
     * Keys this object's timing group by its identity hash; finishGroup clears it after each
     * answer.
     */
    String instrumentationGroup = "DorrarixFullScreenAdView" + System.identityHashCode(this);
    ArrayList<DorrarixFullScreenAdViewListener> listeners = new ArrayList<DorrarixFullScreenAdViewListener>();
    final Handler handler;
    final DorrarixAdRequest adRequest;

    public DorrarixFullScreenAdView(final Activity activity) {
        // On the main looper, so startActivity runs on the UI thread even though the answer comes
        // from another thread.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Ends the request on success and failure alike, so requestAndDisplayAd can start
                // a new one.
                adRequest.cancelRequest();
                DorrarixInstrumentation.getInstance().finishGroup(instrumentationGroup);
                if ("success".equals(msg.getData().getString("type"))) {
                    // The constructor's activity launches the browser; the HTML travels in the
                    // Intent, and the browser activity loads it.
                    Intent intent = new Intent(activity, DorrarixBrowserActivity.class);
                    intent.putExtra(DorrarixBrowserActivity.EXTRA_HTML, msg.getData().getString("response"));
                    activity.startActivity(intent);
                }
            }
        };
        // Created after the handler is assigned, so it exists when the request is given this
        // object.
        adRequest = new DorrarixAdRequest(this);
    }

    public void requestAndDisplayAd() {
        // While a request is in flight this call does nothing.
        if (!adRequest.isRequestingAd()) {
            adRequest.requestAd("");
        }
    }

    public void addDorrarixFullScreenAdViewListener(DorrarixFullScreenAdViewListener listener) {
        listeners.add(listener);
    }

    public void setTestMode(boolean enabled) { adRequest.setTestMode(enabled); }
    public void setAllowAutoplay(boolean allow) { adRequest.setAllowAutoplay(allow); }
    public void setAdSpace(String aSpace) { adRequest.setAdSpace(aSpace); }
    public void setAdCode(String aCode) { adRequest.setAdCode(aCode); }
    public void setCreativeId(String cId) { adRequest.setCreativeId(cId); }
    public void setRequestedAdUrlForAdView(String adUrl) { adRequest.setRequestedAdUrlForAdView(adUrl); }
    public void setIp(String address) { adRequest.setIp(address); }
}
