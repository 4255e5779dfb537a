/*
 * A banner view that owns one DorrarixAdRequest. getAd starts that request unless it is already
 * running, and the answer comes back as a message to adResponseHandler on the main looper. On
 * success a new DorrarixCreative replaces the shown one, and its web view fills the frame; on
 * failure the current child stays. The setters forward settings to the request, and
 * lastAutoplayTime is shared by every view of a size.
 */
package com.dorrarix.android.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A banner ad: getAd() requests an ad of the view's size and the answer shows in the view as a
 * DorrarixCreative. Without an ad the view keeps what it showed.
 */
public class DorrarixAdView extends FrameLayout {

    /** Hears each request of the view as its worker thread starts it. */
    public interface Debug {
        void adRequestStarted(DorrarixAdView view);
    }

    /** The time of the last autoplay of each ad size. */
    static HashMap<String, Long> lastAutoplayTime = new HashMap<String, Long>();

    /**
     * Keys this view's timing group by its identity hash; the handler's finishGroup logs and
     * clears the group after each answer.
     */
    String instrumentationGroup = "DorrarixAdView" + System.identityHashCode(this);
    /**
     * The test shows the listeners' keywords joined in the order added ("red car,fast").
     */
    ArrayList<DorrarixAdViewListener> listeners = new ArrayList<DorrarixAdViewListener>();
    /**
     * Stays null until the first addDebugListener, so code reading it must allow for null.
     */
    ArrayList<Debug> debugListeners = null;
    /**
     * The creative currently shown, or null before the first successful answer.
     */
    DorrarixCreative creative = null;

    private final String size;
    private final Handler adResponseHandler;
    final DorrarixAdRequest adRequest;

    /** Size as "320x50". */
    public DorrarixAdView(Context context, String size) {
        super(context);
        this.size = size;
        // Bound to the main looper, so the answer, sent from the fetching thread, touches the
        // views on the UI thread.
        adResponseHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // Ends the request on every answer, success or failure, so a later getAd is not
                // blocked by its isRequestingAd check.
                adRequest.cancelRequest();
                DorrarixInstrumentation.getInstance().finishGroup(instrumentationGroup);
                if ("success".equals(msg.getData().getString("type"))) {
                    // Only a success carries a body; any other type leaves the current creative
                    // and child in place.
                    show(new DorrarixCreative(DorrarixAdView.this, msg.getData().getString("response")));
                }
            }
        };
        // Created after size and the handler are assigned, so both are in place when the request
        // is given this view.
        adRequest = new DorrarixAdRequest(this);
    }

    private void show(DorrarixCreative newCreative) {
        // The old web view is marked not displayed before the swap; the test checks this when a
        // second ad arrives.
        if (creative != null) {
            creative.webview.displayed = false;
        }
        creative = newCreative;
        creative.webview.displayed = true;
        // The frame keeps one child only: the old web view is removed before the new one is added
        // at full size.
        removeAllViews();
        addView(creative.webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    String getSize() {
        return size;
    }

    Handler getAdResponseHandler() {
        return adResponseHandler;
    }

    public void getAd() {
        // A call while a request is in flight does nothing, so repeated calls never start a second
        // request alongside it.
        if (!adRequest.isRequestingAd()) {
            adRequest.requestAd("");
        }
    }

    public void addDorrarixAdViewListener(DorrarixAdViewListener listener) {
        listeners.add(listener);
    }

    public void addDebugListener(Debug debug) {
        if (debugListeners == null) {
            debugListeners = new ArrayList<Debug>();
        }
        debugListeners.add(debug);
    }

    boolean allowAutoplay() {
        return adRequest.isAllowAutoplay();
    }

    /**
     * Each setter only forwards to the request object; the test shows the values in the next URL
     * it builds.
     */
    public void setTestMode(boolean enabled) { adRequest.setTestMode(enabled); }
    public void setAllowAutoplay(boolean allow) { adRequest.setAllowAutoplay(allow); }
    public void setAdSpace(String aSpace) { adRequest.setAdSpace(aSpace); }
    public void setAdCode(String aCode) { adRequest.setAdCode(aCode); }
    public void setCreativeId(String cId) { adRequest.setCreativeId(cId); }
    public void setRequestedAdUrlForAdView(String adUrl) { adRequest.setRequestedAdUrlForAdView(adUrl); }
    public void setIp(String address) { adRequest.setIp(address); }
}
