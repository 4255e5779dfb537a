package com.dorrarix.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorrarix.adserver.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the SDK in an activity, pointed at the ad server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    AdServerStub server;
    Activity activity;

    @Before
    public void startSdk() throws Exception {
        server = new AdServerStub();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dorrarix.onCreate(activity, "app-1");
        Dorrarix.setAdServer(server.url());
        DorrarixDemographics.setDemographics(null);
        DorrarixAdView.lastAutoplayTime.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the view's handler has taken the request's answer. */
    static void awaitAnswer(DorrarixAdRequest request) throws InterruptedException {
        for (int i = 0; i < 500 && request.isRequestingAd(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A banner in the activity that shows the stand-in's ad. */
    DorrarixAdView bannerWithAd() throws InterruptedException {
        DorrarixAdView view = new DorrarixAdView(activity, "320x50");
        activity.setContentView(view);
        view.getAd();
        awaitAnswer(view.adRequest);
        return view;
    }
}
