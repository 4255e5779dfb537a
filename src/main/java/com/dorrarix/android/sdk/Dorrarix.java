package com.dorrarix.android.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Scanner;

/**
 * The SDK's controller: the app's start-up call, the ad server setting and the device and app
 * facts that each ad request carries. Facts that can't be read are "null".
 */
public class Dorrarix {

    static final String VERSION = "1.0";
    /** How long an ad size waits after an autoplay before the next one. */
    static final long AUTOPLAY_INTERVAL_MILLIS = 60 * 60 * 1000;
    private static final String[] SU_PATHS = { "/system/bin/", "/system/xbin/", "/sbin/",
            "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

    private static Dorrarix instance = null;
    private static String adServer = null;

    private final Context context;
    private final String applicationId;
    private boolean rootedSet = false;
    private boolean rooted = false;

    private Dorrarix(Context context, String applicationId) {
        this.context = context;
        this.applicationId = applicationId;
        try {
            for (String path : SU_PATHS) {
                rooted |= new File(path + "su").exists();
            }
            rootedSet = true;
        } catch (Exception e) {
            // the rooted state stays unknown
        }
    }

    /** Null until the app has called onCreate. */
    static Dorrarix getInstance() {
        return instance;
    }

    /** The app's one start-up call. */
    public static void onCreate(Context context, String applicationId) {
        instance = new Dorrarix(context.getApplicationContext(), applicationId);
    }

    /** Points the SDK at the ad server; there is none built in. */
    public static void setAdServer(String url) {
        adServer = url;
    }

    String getAdServer() {
        return adServer;
    }

    String getApplicationId() {
        return applicationId;
    }

    String getRuntimePlatform() {
        return "native";
    }

    String getRuntimePlatformVersion() {
        return VERSION;
    }

    String getDorrarixVersion() {
        return VERSION;
    }

    String getApplicationVersion() {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "null";
        }
    }

    String getConnectionType() {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return String.valueOf(info == null ? null : info.getTypeName());
        } catch (Exception e) {
            return "null";
        }
    }

    String getEncodedDeviceId() {
        try {
            return hash(telephony().getDeviceId());
        } catch (Exception e) {
            return "null";
        }
    }

    String getEncodedAndroidId() {
        return hash(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** SHA-1 in hex, or "null" for no value. */
    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "null";
        }
    }

    String getBundle() {
        return context.getPackageName();
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    String getDeviceHardwareModel() {
        return Build.DEVICE;
    }

    String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    String getUserAgent() {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            return "null";
        }
    }

    boolean isRootedSet() {
        return rootedSet;
    }

    boolean isDeviceRooted() {
        return rooted;
    }

    Context getContext() {
        return context;
    }

    /** "lat,lon" of the last known location, or "null" where there is none or it isn't permitted. */
    String getGPS() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location.getLatitude() + "," + location.getLongitude();
                }
            }
        } catch (Exception e) {
            // not permitted
        }
        return "null";
    }

    String getLocale() {
        return Locale.getDefault().toString();
    }

    /** The first three digits of the network operator. */
    String getMcc() {
        try {
            return telephony().getNetworkOperator().substring(0, 3);
        } catch (Exception e) {
            return "null";
        }
    }

    /** The network operator's digits after the MCC. */
    String getMnc() {
        try {
            return telephony().getNetworkOperator().substring(3);
        } catch (Exception e) {
            return "null";
        }
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    boolean isLimitedTracking() {
        return Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
    }

    /** Null where the Facebook app is not installed. */
    String getFacebookAttributionId() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"), new String[] { "aid" }, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    boolean hasBeenIntervalSinceLastAutoplay(String size) {
        Long last = DorrarixAdView.lastAutoplayTime.get(size);
        return last == null || System.currentTimeMillis() - last >= AUTOPLAY_INTERVAL_MILLIS;
    }

    /**
     * GETs its URL and sends the handler one message: "type" is "success" with the body as
     * "response" for HTTP 200 with a body, else "failure".
     */
    static class FetchResponseThread implements Runnable {
        private String url;
        private final Handler handler;

        FetchResponseThread(String url, Handler handler) {
            this.url = url;
            this.handler = handler;
        }

        void setUrl(String url) {
            this.url = url;
        }

        public void run() {
            Bundle data = new Bundle();
            data.putString("type", "failure");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // "\\A" reads the whole body; an empty one throws and stays a failure
                        String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                        data.putString("response", body);
                        data.putString("type", "success");
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // stays a failure
            }
            Message m = new Message();
            m.setData(data);
            handler.sendMessage(m);
        }
    }

    /** A dialog listener built with the objects that its onClick uses. */
    static abstract class ObjectOnClickListener implements DialogInterface.OnClickListener {
        final Object[] objects;

        ObjectOnClickListener(Object... objects) {
            this.objects = objects;
        }
    }
}
