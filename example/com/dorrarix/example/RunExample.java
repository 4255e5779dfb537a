/*
 * Drives ExampleActivity under Robolectric against a local ad server object. It builds the
 * activity, then polls the main looper until the banner has a child and a full-screen Intent has
 * been started, or 500 rounds pass. It then stops the server and prints each query the server
 * received. Last it prints the HTML that the banner's web view and the full-screen browser
 * activity loaded.
 */
package com.dorrarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrarix.adserver.AdServerStub;
import com.dorrarix.android.sdk.Dorrarix;
import com.dorrarix.android.sdk.DorrarixBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleActivity under Robolectric against the ad server's stand-in and prints what the
 * server received and what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub();
        // Must come before setup(), which runs the activity's onCreate and so issues both
        // requests.
        Dorrarix.setAdServer(server.url());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        Intent fullScreen = null;
        // Up to 500 rounds of 20 ms, about 10 seconds. The answers come from other threads, so
        // each round sleeps and then idles the main looper to deliver their messages to the views'
        // handlers.
        for (int i = 0; i < 500 && (fullScreen == null || activity.banner.getChildCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (fullScreen == null) {
                // getNextStartedActivity consumes the Intent, so it is read only until found; a
                // later call would return null and lose it.
                fullScreen = shadowOf(activity).getNextStartedActivity();
            }
        }
        server.stop();
        for (String query : server.queries) {
            System.out.println("Ad server received: " + query);
        }
        System.out.println("Banner shows: " + shown((WebView) activity.banner.getChildAt(0)));
        // Launches the captured Intent, whose EXTRA_HTML holds the ad, as a real browser activity
        // so its web view loads that HTML.
        DorrarixBrowserActivity browser = Robolectric.buildActivity(DorrarixBrowserActivity.class, fullScreen).setup().get();
        // The content view's first child is the activity's FrameLayout; its first child is the
        // DorrarixWebView, and the progress bar comes second.
        ViewGroup page = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Full-screen ad shows: " + shown((WebView) page.getChildAt(0)));
    }

    static String shown(WebView view) {
        // Reads back the HTML last passed to loadDataWithBaseURL, which is how both
        // DorrarixCreative and DorrarixBrowserActivity fill their web views.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
