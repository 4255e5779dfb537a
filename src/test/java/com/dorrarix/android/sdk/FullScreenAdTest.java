/*
 * Checks the full-screen ad path: the ad view asks the test server for an ad carrying the
 * listener's keywords and query, then starts a browser activity whose web view loads the returned
 * HTML. The other tests call the web views' WebChromeClient directly and check progress bar
 * visibility, custom-view placement, requested orientation and callback counts. SdkTest gives each
 * test a fresh server and activity, and clears the autoplay times.
 */
package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class FullScreenAdTest extends SdkTest {

    /** Counts the calls of onCustomViewHidden. */
    public static class Callback implements WebChromeClient.CustomViewCallback {
        /**
         * Starts at zero, and each test asserts exact counts, so each tally needs its own
         * Callback.
         */
        int hidden = 0;
        public void onCustomViewHidden() { hidden++; }
    }

    /**
     * Passes the HTML as EXTRA_HTML; setup() takes the activity through create, start and resume,
     * so its web view and chrome client exist.
     */
    DorrarixBrowserActivity browser(String html) {
        Intent intent = new Intent(activity, DorrarixBrowserActivity.class).putExtra(DorrarixBrowserActivity.EXTRA_HTML, html);
        return Robolectric.buildActivity(DorrarixBrowserActivity.class, intent).setup().get();
    }

    @Test
    public void fullScreenAdShowsTheServersAdInTheBrowserActivity() throws Exception {
        DorrarixFullScreenAdView ad = new DorrarixFullScreenAdView(activity);
        ad.addDorrarixFullScreenAdViewListener(new DorrarixFullScreenAdViewListener() {
            public String keywords() { return "sport"; }
            public String query() { return "news"; }
        });
        ad.requestAndDisplayAd();
        awaitAnswer(ad.adRequest);

        // matches() must cover the whole query, so the keywords and query from the listener must
        // come last, as in ...&k=sport&q=news.
        assertTrue(server.queries.get(0).matches("p=android&i=app-1&s=fullscreen&.*&k=sport&q=news"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds the browser from it.
        DorrarixBrowserActivity browser = Robolectric.buildActivity(DorrarixBrowserActivity.class, started).setup().get();
        assertTrue(browser.webview.displayed);
        // The server puts the size parameter into the heading, so s=fullscreen gives <h1>Ad
        // fullscreen</h1>.
        assertTrue(shadowOf(browser.webview).getLastLoadDataWithBaseURL().data.contains("<h1>Ad fullscreen</h1>"));

        Dorrarix.onCreate(activity, "");  // the stand-in has no ad for it
        ad.requestAndDisplayAd();
        awaitAnswer(ad.adRequest);
        // The second request reaches the server, yet brings no ad, so no activity starts.
        assertEquals(2, server.queries.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressBarShowsWhileThePageLoads() {
        DorrarixBrowserActivity browser = browser("<p>ad</p>");
        WebChromeClient client = shadowOf(browser.webview).getWebChromeClient();
        assertEquals(View.GONE, browser.progressBar.getVisibility());
        // Progress 40 shows the bar; 100 hides it again.
        client.onProgressChanged(browser.webview, 40);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        client.onProgressChanged(browser.webview, 100);
        assertEquals(View.GONE, browser.progressBar.getVisibility());
    }

    @Test
    public void customViewTakesThePagesPlaceUntilHidden() {
        DorrarixBrowserActivity browser = browser("<video></video>");
        WebChromeClient client = shadowOf(browser.webview).getWebChromeClient();
        View video = new FrameLayout(browser);
        Callback callback = new Callback();

        // The landscape request is applied, and the custom view goes into the layout while the web
        // view is hidden.
        client.onShowCustomView(video, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, callback);
        assertSame(browser.layout, video.getParent());
        assertEquals(View.GONE, browser.webview.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
        // Hiding detaches the view, shows the web view again and calls the callback exactly once.
        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, browser.webview.getVisibility());
        assertEquals(1, callback.hidden);

        // The two-argument form still adds the view, and landscape stays requested.
        client.onShowCustomView(video, callback);
        assertSame(browser.layout, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, browser.getRequestedOrientation());
    }

    @Test
    public void beforeSdk12UntouchedVideoPlaysOnlyInADisplayedAutoplayAdOncePerInterval() throws Exception {
        DorrarixAdView view = bannerWithAd();
        DorrarixWebView web = view.creative.webview;
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        String sdk = Build.VERSION.SDK;
        // The real value is restored in finally so SDK 11 doesn't leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "11");
        try {
            Callback killed = new Callback();
            // Autoplay is off by default, so the view is refused and its callback hidden at once.
            client.onShowCustomView(new FrameLayout(activity), killed);  // autoplay not allowed
            web.displayed = false;
            client.onShowCustomView(new FrameLayout(activity), killed);  // not displayed
            assertEquals(2, killed.hidden);

            web.displayed = true;
            view.setAllowAutoplay(true);
            View video = new FrameLayout(activity);
            Callback shown = new Callback();
            client.onShowCustomView(video, shown);
            assertTrue(video.isAttachedToWindow());
            assertTrue(view.creative.hasAutoplayed);
            client.onHideCustomView();
            assertEquals(1, shown.hidden);
            // Right after the first play this falls within the interval and is refused; only this
            // test's play counts, as SdkTest clears lastAutoplayTime.
            client.onShowCustomView(new FrameLayout(activity), killed);  // within the interval
            assertEquals(3, killed.hidden);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
        }
    }
}
