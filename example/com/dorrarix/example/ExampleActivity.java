/*
 * Starts the SDK under an app id, then builds a 320x50 banner that becomes the whole content view
 * and a full-screen ad view, and asks each for an ad. Dorrarix.onCreate runs before either view is
 * built. Each view's listener supplies the keywords and query for that view's requests.
 */
package com.dorrarix.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorrarix.android.sdk.Dorrarix;
import com.dorrarix.android.sdk.DorrarixAdView;
import com.dorrarix.android.sdk.DorrarixAdViewListener;
import com.dorrarix.android.sdk.DorrarixFullScreenAdView;
import com.dorrarix.android.sdk.DorrarixFullScreenAdViewListener;

/** An app's part: start the SDK, show a banner ad and ask for a full-screen one. */
public class ExampleActivity extends Activity {

    /**
     * Package-visible so RunExample can read the banner's children once its ad arrives.
     */
    DorrarixAdView banner;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dorrarix.onCreate(this, "example-app");

        banner = new DorrarixAdView(this, "320x50");
        banner.addDorrarixAdViewListener(new DorrarixAdViewListener() {
            public String keywords() { return "running shoes"; }
            public String query() { return "marathon"; }
        });
        setContentView(banner);
        // getAd starts a request only when none is running; the answer arrives later through the
        // main looper and then fills the banner.
        banner.getAd();

        DorrarixFullScreenAdView fullScreen = new DorrarixFullScreenAdView(this);
        fullScreen.addDorrarixFullScreenAdViewListener(new DorrarixFullScreenAdViewListener() {
            public String keywords() { return "travel"; }
            public String query() { return "cheap flights"; }
        });
        // On success this starts a DorrarixBrowserActivity with the ad's HTML; without an ad
        // nothing opens.
        fullScreen.requestAndDisplayAd();
    }
}
