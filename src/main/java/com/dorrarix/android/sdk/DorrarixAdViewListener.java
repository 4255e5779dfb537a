package com.dorrarix.android.sdk;

/** What the app tells a DorrarixAdView's requests: its keywords and query. */
public interface DorrarixAdViewListener {
    String keywords();
    String query();
}
