package com.dorrarix.android.sdk;

/** What the app tells a DorrarixFullScreenAdView's requests: its keywords and query. */
public interface DorrarixFullScreenAdViewListener {
    String keywords();
    String query();
}
