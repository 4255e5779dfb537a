/*
 * Builds the query-string URL for one ad request and runs the fetch on a background thread. A
 * request is bound either to an ad view, whose size it copies, or to a full-screen view, which
 * gets the size "fullscreen"; either way the view is held weakly and its handler is reused, passed
 * to the fetch base class and used here for failure messages. requestAd starts a worker whose run
 * first calls getAdUrl and then hands off to the inherited fetch. getAdUrl collects parameters
 * from the controller singleton, the view's listeners, caller extras and a static demographics
 * map, timing each section under the view's instrumentation group.
 */
package com.dorrarix.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class DorrarixAdRequest {

    private static final String TAG = "DorrarixAdRequest";

    /**
     * Set only by the ad-view constructor; it stays null for full-screen requests, and the
     * debug-listener check in the worker relies on that.
     */
    private WeakReference<DorrarixAdView>               adviewReference   = null;
    /**
     * Set only by the full-screen constructor; getKeywords and getQuery read it when size is
     * "fullscreen".
     */
    private WeakReference<DorrarixFullScreenAdView> fsAdviewReference = null;
    /**
     * Stays null if getInstance throws; getAdUrl calls it without a null check.
     */
    private DorrarixInstrumentation instrumentation;
    /**
     * Names the group that benchmarks and the final request URL are recorded under, copied from
     * the owning view.
     */
    private String                           instrumentationGroup;

    /**
     * Non-null from requestAd until cancelRequest clears it; isRequestingAd reports exactly this.
     */
    private Thread     adThread;

    /**
     * Sent as the s parameter and used as the key for the autoplay interval check; the value
     * "fullscreen" also picks which listener list is read.
     */
    private String size    = null;
    String getSize() {
    	return size;
    }
    /**
     * Sequence number sent as o; getAdUrl sends the current value and then increments it, so the
     * first URL carries o=0, the next o=1.
     */
    private int    ordinal = 0;

    /**
     * Comes from the owning view; the worker passes it to the fetch base class and posts failure
     * messages to it.
     */
    private Handler handler = null;

    /**
     * When non-empty, getAdUrl sends only cr and skips the a, i, s and adurl parameters.
     */
    private String creativeId = null;
    void setCreativeId(String cId) {
        creativeId = cId;
    }
    String getCreativeId() {
        return creativeId;
    }

    private String adCode = null;
    void setAdCode(String aCode) {
        adCode = aCode;
    }
    String getAdCode() {
        return adCode;
    }

    /**
     * Sent as adurl, but only when no creative id is set.
     */
    private String requestedAdUrlForAdView = null;
    void setRequestedAdUrlForAdView(String adUrl) {
        requestedAdUrlForAdView = adUrl;
    }
    String getRequestedAdUrlForAdView() {
        return requestedAdUrlForAdView;
    }

    private String adSpace = null;
    void setAdSpace(String aSpace) {
        adSpace = aSpace;
    }
    String getAdSpace() {
        return adSpace;
    }

    private String ip = null;
    void setIp(String address) {
        ip = address;
    }

    String getIp() {
        return ip;
    }

    private boolean testMode = false;
    void setTestMode(boolean enabled) {
        testMode = enabled;
    }
    boolean isTestMode() {
        return testMode;
    }

    /**
     * Autoplay is requested (ap=1) only when this is true and the controller reports the interval
     * since the last autoplay for this size has passed.
     */
    private boolean allowAutoplay = false;
    void setAllowAutoplay(boolean allow) {
        allowAutoplay = allow;
    }
    boolean isAllowAutoplay() {
        return allowAutoplay;
    }

    /**
     * Starts ordinal at zero and copies the view's size, group and handler; the instrumentation
     * lookup may fail and is left null.
     */
    DorrarixAdRequest(DorrarixAdView adview) {
        this.size = adview.getSize();
        ordinal = 0;
        instrumentationGroup = adview.instrumentationGroup;
        try {
            instrumentation = DorrarixInstrumentation.getInstance();
        } catch (Exception e) {
            // instrumentation still null, we'll do nothing about this
        }
        handler = adview.getAdResponseHandler();
        adviewReference = new WeakReference<DorrarixAdView>(adview);
    }

    /**
     * Full-screen variant: the size is fixed to "fullscreen" rather than read from the view, and
     * the handler is read from the view's field.
     */
    DorrarixAdRequest( DorrarixFullScreenAdView adview) {
    	this.size = "fullscreen";
    	ordinal = 0;
        instrumentationGroup = adview.instrumentationGroup;
        try {
            instrumentation = DorrarixInstrumentation.getInstance();
        } catch (Exception e) {
            // instrumentation still null, we'll do nothing about this
        }
        handler = adview.handler;
    	fsAdviewReference = new WeakReference<DorrarixFullScreenAdView>(adview);
    }

    boolean isRequestingAd() {
        if (adThread == null) {
            return false;
        }
        return true;
    }

    /**
     * Each call creates a new worker thread and replaces adThread, under the object's lock so it
     * cannot interleave with cancelRequest.
     */
    void requestAd(String nextRequestParams) {
        synchronized (this) {
            FetchAdResponseThread fetchAdResponseThread = new FetchAdResponseThread(this, nextRequestParams);
            adThread = new Thread(fetchAdResponseThread);
            adThread.start();
        }
    }

    /**
     * Interrupts the worker if one is recorded and forgets it; a second call, or one before any
     * request, does nothing.
     */
    void cancelRequest() {
        synchronized (this) {
            if (adThread != null) {
                adThread.interrupt();
                adThread = null;
            }
        }
    }

    // Runs the ad request off the UI thread
    private static class FetchAdResponseThread extends Dorrarix.FetchResponseThread {
        DorrarixAdRequest adRequest = null;
        String nextRequestParams = "";

        /**
         * The base class gets an empty URL here; run must call setUrl before delegating to it.
         */
        FetchAdResponseThread(DorrarixAdRequest request, String adRequestParams) {
            super("", request.handler);
            adRequest = request;
            nextRequestParams = adRequestParams;
        }

        @Override
        public void run() {
            try {
                // Building the URL runs on the worker thread, so the controller and display
                // lookups in getAdUrl stay off the caller's thread.
                setUrl(adRequest.getAdUrl(nextRequestParams));
                // Debug listeners exist only on the ad view; for full-screen requests
                // adviewReference is null and this is skipped.
                if (adRequest.adviewReference != null && adRequest.adviewReference.get().debugListeners != null)
                    for(DorrarixAdView.Debug d : adRequest.adviewReference.get().debugListeners) {
                        d.adRequestStarted(adRequest.adviewReference.get());
                    }
                super.run();

            } catch (Exception e) {
                // Any exception while building the URL, notifying debug listeners or fetching is
                // reported to the view's handler as a message whose "type" is "failure".
                Bundle d = new Bundle();
                d.putString("type", "failure");
                Message m = new Message();
                m.setData(d);
                adRequest.handler.sendMessage(m);
            }
        }

    }

    /**
     * Builds the URL as the ad server address followed by "?p=android" and a run of "&key=value"
     * pairs, values URL-encoded. Sections are bracketed by benchmarkStart and benchmarkFinishPath,
     * nested inside an outer "build_request" benchmark. Each call also advances ordinal. On any
     * exception it returns an empty string.
     */
    String getAdUrl(String nextRequestParams) {
        String instrPath = instrumentation.getLastInstrPath(instrumentationGroup);

        // Opens the outer benchmark that the second finish at the end closes.
        instrPath = instrumentation.benchmarkStart(instrPath, "build_request");

        // Listener keywords and queries are collected before the main try block; each helper
        // returns "" on its own errors.
        String keywords = getKeywords();
        String query = getQuery();

        StringBuffer data = new StringBuffer();

        try {
            Dorrarix controller = Dorrarix.getInstance();

            instrPath = instrumentation.benchmarkStart(instrPath, "ad_feed_id_params");

            data.append(controller.getAdServer());
            data.append("?p=android");

            // Identification precedence: a creative id alone; otherwise an ad code, or else the
            // application id with size, plus adurl if set.
            if (creativeId != null && !creativeId.equals("")) {
                data.append("&cr=").append(URLEncoder.encode(creativeId, "UTF-8"));
            } else {
                if (adCode != null && !adCode.equals("")) {
                    data.append("&a=").append(URLEncoder.encode(adCode, "UTF-8"));
                } else {
                    data.append("&i=").append(URLEncoder.encode(controller.getApplicationId(), "UTF-8"));
                    data.append("&s=").append(URLEncoder.encode(size,  "UTF-8"));
                }
                if (requestedAdUrlForAdView != null && !requestedAdUrlForAdView.equals("")) {
                    data.append("&adurl=").append(URLEncoder.encode(requestedAdUrlForAdView,  "UTF-8"));
                }
            }
            data.append("&rt=").append(URLEncoder.encode(controller.getRuntimePlatform(), "UTF-8"));
            data.append("&rtv=").append(URLEncoder.encode(controller.getRuntimePlatformVersion(), "UTF-8"));

            instrPath = instrumentation.benchmarkFinishPath(instrPath);
            

            instrPath = instrumentation.benchmarkStart(instrPath, "software_env");

            data.append("&av=").append(URLEncoder.encode(controller.getApplicationVersion(),  "UTF-8"));
            data.append("&v=").append(URLEncoder.encode(controller.getDorrarixVersion()));
            data.append("&ct=").append(URLEncoder.encode(controller.getConnectionType()));

            instrPath = instrumentation.benchmarkFinishPath(instrPath);
            


            data.append("&ue=").append(URLEncoder.encode(controller.getEncodedDeviceId(),   "UTF-8"));
            data.append("&andide=").append(URLEncoder.encode(controller.getEncodedAndroidId(),  "UTF-8"));

             data.append("&bndl=").append(URLEncoder.encode(controller.getBundle(), "UTF-8"));

            instrPath = instrumentation.benchmarkStart(instrPath, "hardware_env");
            data.append("&dm=").append(URLEncoder.encode(controller.getDeviceModel(),             "UTF-8"));
            data.append("&hwdm=").append(URLEncoder.encode(controller.getDeviceHardwareModel(), "UTF-8"));
            data.append("&sv=").append(URLEncoder.encode(controller.getAndroidVersion(),        "UTF-8"));
            data.append("&ua=").append(URLEncoder.encode(controller.getUserAgent(),"UTF-8"));
            if (controller.isRootedSet()) {
                if (controller.isDeviceRooted()) {
                    data.append("&jb=1"); // 1 for true, 0 for false, no param for unknown
                } else {
                    data.append("&jb=0"); // 1 for true, 0 for false, no param for unknown
                }
            }

            // display metrics
            int width = -1;
            int height = -1;
            float density = -1;
            // Sends dimensions in density-independent units: for example, 1080x1920 pixels at
            // density 3.0 give sw=360 and sh=640; if the lookup fails, -1 is sent for width,
            // height and density.
            try {
                WindowManager wm = (WindowManager)controller.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                density = dm.density;
                width = dm.widthPixels;
                height = dm.heightPixels;
                // send device independent dimensions
                width = (int) (width/density);
                height = (int) (height/density);
            } catch (Exception e) {
                // keep the default display values
            }
            data.append("&sw=").append(URLEncoder.encode(Integer.toString(width),              "UTF-8"));
            data.append("&sh=").append(URLEncoder.encode(Integer.toString(height),             "UTF-8"));
            data.append("&sd=").append(URLEncoder.encode(Float.toString(density),               "UTF-8"));

            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            instrPath = instrumentation.benchmarkStart(instrPath, "ad_view_state_id_params");
            // The value is sent before incrementing, so this request reports the count of URLs
            // built before it.
            data.append("&o=").append(ordinal);
            ordinal++;

            if (isAllowAutoplay() && Dorrarix.getInstance().hasBeenIntervalSinceLastAutoplay(this.size)) {
                data.append("&ap=1");
            } else {
                data.append("&ap=0");
            }

            if (adSpace != null && !adSpace.equals("")) {
                data.append("&as=").append(URLEncoder.encode(adSpace));
            }

            if (testMode) {
                data.append("&t=1");
            }

            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            instrPath = instrumentation.benchmarkStart(instrPath, "geo_lo");
            // The controller reports a missing location as the text "null", which is checked here
            // rather than a null reference.
            if (!controller.getGPS().equals("null")) {
                data.append("&ll=").append(URLEncoder.encode(controller.getGPS(),               "UTF-8"));
            }
            data.append("&l=").append(URLEncoder.encode(controller.getLocale(),                 "UTF-8"));
            instrPath = instrumentation.benchmarkFinishPath(instrPath);
            
            // Carrier codes are left out when null or when they are the text "null"; the IP is
            // only checked against the text "null".
            if (controller.getMcc() != null && !controller.getMcc().equals("null")) {
                data.append("&mcc=").append(URLEncoder.encode(controller.getMcc(),             "UTF-8"));
            }
            if (controller.getMnc() != null && !controller.getMnc().equals("null")) {
                data.append("&mnc=").append(URLEncoder.encode(controller.getMnc(),             "UTF-8"));
            }
            
            if (ip != null && !ip.equals("null")) {
                data.append("&ip=").append(URLEncoder.encode(ip, "UTF-8"));
            }

            // Always sent, as 1 or 0.
            data.append("&lt=").append(controller.isLimitedTracking() ? "1" : "0");

            instrPath = instrumentation.benchmarkStart(instrPath, "keywords");
            // keywords and query already carry their own leading "&k=" and "&q=", so they are
            // appended as-is.
            if (keywords != null && !keywords.equals("")) {
                data.append(keywords);
            }

            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            instrPath = instrumentation.benchmarkStart(instrPath, "query");
            if (query !=null && !query.equals("")) {
                data.append(query);               
            }
            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            // An encoding failure here is swallowed so the rest of the URL still gets built.
            if (controller.getFacebookAttributionId() != null) {
                try {
                    data.append("&fb=").append(URLEncoder.encode(controller.getFacebookAttributionId(), "UTF-8"));
                } catch (Exception e) {
                }
            }

            instrPath = instrumentation.benchmarkStart(instrPath, "additional_params");


            // Caller-supplied extras are appended raw, so they must already start with "&" and be
            // encoded.
            if (nextRequestParams !=null && !nextRequestParams.equals("")) {
                data.append(nextRequestParams);               
            }

            nextRequestParams = "";
            //set the demographic data
            if (DorrarixDemographics.demo != null) {
                if (DorrarixDemographics.demo.containsKey("dbd")) {
                    data.append("&d=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dbd"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dec")) {
                    data.append("&e=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dec"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("den")) {
                    data.append("&r=").append(URLEncoder.encode(DorrarixDemographics.demo.get("den"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dg")) {
                    data.append("&g=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dg"),   "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("ddg")) {
                    data.append("&dg=").append(URLEncoder.encode(DorrarixDemographics.demo.get("ddg"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dic")) {
                    data.append("&m=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dic"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dms")) {
                    data.append("&x=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dms"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("drl")) {
                    data.append("&j=").append(URLEncoder.encode(DorrarixDemographics.demo.get("drl"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dac")) {
                    data.append("&c=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dac"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dci")) {
                    data.append("&ci=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dci"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dco")) {
                    data.append("&co=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dco"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("ddc")) {
                    data.append("&dc=").append(URLEncoder.encode(DorrarixDemographics.demo.get("ddc"), "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("dpo")) {
                    data.append("&z=").append(URLEncoder.encode(DorrarixDemographics.demo.get("dpo"),  "UTF-8"));
                }
                if (DorrarixDemographics.demo.containsKey("drg")) {
                    data.append("&re=").append(URLEncoder.encode(DorrarixDemographics.demo.get("drg"), "UTF-8"));
                }
            }

            // The first finish closes "additional_params" and the second closes the outer
            // "build_request".
            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            instrPath = instrumentation.benchmarkFinishPath(instrPath);

            // Records the full URL under the view's group before returning it.
            instrumentation.addInfo(data.toString(), "request_url", instrumentationGroup);

            return data.toString();

        } catch (Exception e) {
            // On failure, closes up to two benchmark levels, finishes the whole group and returns
            // an empty URL instead of throwing.
            instrPath = instrumentation.benchmarkFinishPath(instrPath);
            instrPath = instrumentation.benchmarkFinishPath(instrPath);
            instrumentation.finishGroup(instrumentationGroup);
            return "";
        }
    }

    /**
     * Asks each listener of the bound view for keywords and joins the non-empty ones: the first is
     * prefixed by "&k=" and later ones by an encoded comma. For example, "cars" and "red bikes"
     * give "&k=cars%2Cred+bikes". Null listeners and null results are skipped, and any exception
     * returns "".
     */
    private String getKeywords() {
        StringBuffer keywordsBuffer = new StringBuffer();
        String keywords=null;
        try {
            if (size.equals("fullscreen")){
               for(DorrarixFullScreenAdViewListener listener : fsAdviewReference.get().listeners) {
                    keywords=null;
                    if (listener!=null) {
                        keywords=listener.keywords();
                    }
                    if (keywords==null) {
                    	keywords="";
                    }
                    if (!keywords.equals("")) {
                        if (keywordsBuffer.length()==0) {
                            keywordsBuffer.append("&k=").append(URLEncoder.encode(keywords,"UTF-8"));
                        } else {
                            keywordsBuffer.append("%2C").append(URLEncoder.encode(keywords,"UTF-8"));
                        }
                    }
               }
            }else {
                for(DorrarixAdViewListener listener : adviewReference.get().listeners) {
                    keywords=null;
                    if (listener!=null) {
                        keywords=listener.keywords();
                    }
                    if (keywords==null) {
                        keywords="";
                    }
                    if (!keywords.equals("")) {
                        if (keywordsBuffer.length()==0) {
                            keywordsBuffer.append("&k=").append(URLEncoder.encode(keywords,"UTF-8")); // The first has '&k=' in front of it
                        } else {
                            keywordsBuffer.append("%2C").append(URLEncoder.encode(keywords,"UTF-8")); // encoded comma between keywords
                        }
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
      return keywordsBuffer.toString();
    }

    /**
     * Same walk as getKeywords but over query(), prefixing "&q=" and joining with an encoded plus,
     * so "a" and "b" give "&q=a%2Bb". Any exception returns "".
     */
    private String getQuery() {
        StringBuffer queryBuffer = new StringBuffer();
        String query=null;
        try {
            if (size.equals("fullscreen")){
               for(DorrarixFullScreenAdViewListener listener : fsAdviewReference.get().listeners) {
                    query=null;
                    if (listener!=null) {
                        query=listener.query();
                    }
                    if (query==null) {
                    	query="";
                    }
                    if (!query.equals("")) {
                        if (queryBuffer.length()==0) {
                            queryBuffer.append("&q=").append(URLEncoder.encode(query,"UTF-8"));
                        } else {
                            queryBuffer.append("%2B").append(URLEncoder.encode(query,"UTF-8"));
                        }
                    }
               }
            }else {
                for(DorrarixAdViewListener listener : adviewReference.get().listeners) {
                    query=null;
                    if (listener!=null) {
                        query=listener.query();
                    }
                    if (query==null) {
                        query="";
                    }
                    if (!query.equals("")) {
                        if (queryBuffer.length()==0) {
                            queryBuffer.append("&q=").append(URLEncoder.encode(query,"UTF-8"));
                        } else {
                            queryBuffer.append("%2B").append(URLEncoder.encode(query,"UTF-8"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return queryBuffer.toString();
    }
}
