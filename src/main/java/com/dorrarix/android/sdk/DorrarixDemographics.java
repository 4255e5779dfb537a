package com.dorrarix.android.sdk;

import java.util.Map;

/** The user's demographics that the app gives, sent with each ad request under their short keys ("dbd", "dec", ...). */
public class DorrarixDemographics {

    static Map<String, String> demo = null;

    public static void setDemographics(Map<String, String> demographics) {
        demo = demographics;
    }
}
