/*
 * Robolectric tests of DorrarixAdView against the inherited ad server and activity. They cover the
 * query a banner sends, how answers swap or keep the shown web view, and how getAdUrl picks the
 * ad's identifiers and autoplay flag. Each request is followed by awaitAnswer before anything is
 * checked.
 */
package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class BannerAdTest extends SdkTest {

    static DorrarixAdViewListener listener(final String keywords, final String query) {
        return new DorrarixAdViewListener() {
            public String keywords() { return keywords; }
            public String query() { return query; }
        };
    }

    @Test
    public void bannerShowsTheServersAdForTheViewsSettings() throws Exception {
        DorrarixAdView view = new DorrarixAdView(activity, "320x50");
        activity.setContentView(view);
        view.addDorrarixAdViewListener(listener("red car", "cheap"));
        view.addDorrarixAdViewListener(listener("fast", "used"));
        final List<DorrarixAdView> started = new ArrayList<DorrarixAdView>();
        // started::add fits Debug because its one method takes the view.
        view.addDebugListener(started::add);
        Map<String, String> demo = new HashMap<String, String>();
        demo.put("dbd", "19900101");
        demo.put("dg", "f");
        // Demographics are a static field, so they stay set for any later request in the same run.
        DorrarixDemographics.setDemographics(demo);

        view.getAd();
        awaitAnswer(view.adRequest);

        String sent = server.queries.get(0);
        assertTrue(sent, sent.startsWith("p=android&i=app-1&s=320x50&rt=native&"));
        // Both listeners' keywords are joined by a comma and form-encoded (space to +, comma to
        // %2C). The queries are joined with +, which is then encoded as %2B. The demographics
        // follow as d and g.
        assertTrue(sent, sent.matches(".*&sw=320&sh=470&sd=1\\.0&o=0&ap=0&l=.*&k=red\\+car%2Cfast&q=cheap%2Bused&d=19900101&g=f"));
        // The debug listener heard exactly one start, from this view.
        assertEquals(List.of(view), started);
        DorrarixWebView shown = (DorrarixWebView) view.getChildAt(0);
        assertTrue(shown.displayed);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("Keywords: red car,fast"));
        // finishGroup logs the group's entries under this tag, including the request URL.
        assertTrue(ShadowLog.getLogsForTag("DorrarixInstrumentation").stream().anyMatch(l -> l.msg.contains("request_url: http")));

        view.getAd();
        awaitAnswer(view.adRequest);
        // The second answer replaces the web view: the old one is marked not displayed and is no
        // longer the child.
        assertTrue(server.queries.get(1).contains("&o=1&"));
        assertFalse(shown.displayed);
        assertNotSame(shown, view.getChildAt(0));
    }

    @Test
    public void withoutAnAdTheViewKeepsItsAdAndCanRequestAgain() throws Exception {
        DorrarixAdView view = bannerWithAd();
        Object shown = view.getChildAt(0);

        Dorrarix.onCreate(activity, "");  // the stand-in has no ad for it
        view.getAd();
        awaitAnswer(view.adRequest);
        // The first query came from bannerWithAd and the second from the empty app id, which gets
        // no ad.
        assertEquals(2, server.queries.size());
        ReflectionHelpers.setStaticField(Dorrarix.class, "instance", null);  // never started
        view.getAd();
        awaitAnswer(view.adRequest);
        Dorrarix.onCreate(activity, "app-1");
        server.stop();  // the server fails
        view.getAd();
        awaitAnswer(view.adRequest);

        // After three failed answers of different kinds, the request is idle and the first ad's
        // web view is still the only child and still displayed.
        assertFalse(view.adRequest.isRequestingAd());
        assertSame(shown, view.getChildAt(0));
        assertEquals(1, view.getChildCount());
        assertTrue(((DorrarixWebView) shown).displayed);
    }

    @Test
    public void adUrlNamesTheAdByCreativeThenCodeThenAppAndSize() {
        DorrarixAdRequest request = new DorrarixAdView(activity, "300x250").adRequest;
        request.setAdCode("code 1");
        request.setRequestedAdUrlForAdView("http://ads.test/a");
        // With no creative id, the form-encoded ad code and the requested ad URL follow p
        // directly.
        assertTrue(request.getAdUrl("&n=2").contains("?p=android&a=code+1&adurl=http%3A%2F%2Fads.test%2Fa&rt=native&"));

        request.setCreativeId("cr9");
        request.setAllowAutoplay(true);
        request.setAdSpace("top");
        request.setTestMode(true);
        String url = request.getAdUrl("&n=2");
        // A creative id takes the place of the ad code and ad URL; autoplay, ad space and test
        // mode show as ap=1, as=top and t=1, and the extra string is appended.
        assertTrue(url, url.contains("?p=android&cr=cr9&rt=native&") && url.contains("&o=1&ap=1&as=top&t=1&") && url.contains("&n=2"));

        // An autoplay of this size just now gives ap=0 even though autoplay is allowed. The map is
        // static, so this entry outlives the test.
        DorrarixAdView.lastAutoplayTime.put("300x250", System.currentTimeMillis());
        assertTrue(request.getAdUrl("").contains("&ap=0"));
        // Exactly AUTOPLAY_INTERVAL_MILLIS (one hour) ago passes the >= check in
        // hasBeenIntervalSinceLastAutoplay, so ap=1.
        DorrarixAdView.lastAutoplayTime.put("300x250", System.currentTimeMillis() - Dorrarix.AUTOPLAY_INTERVAL_MILLIS);
        assertTrue(request.getAdUrl("").contains("&ap=1"));
    }
}
