/*
 * Adds a geolocation permission prompt to the shared chrome client and inherits every other
 * callback unchanged. While the ad view is hidden the request is denied at once; otherwise a
 * non-cancelable Allow/Deny dialog on the web view's top context answers the callback.
 */
package com.dorrarix.android.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

public class DorrarixWebChromeClientSdk5 extends DorrarixWebChromeClient {
	
	static final String TAG = "AxonixWebChromeClientSdk5";
	
	/**
	 * Only forwards to the parent, which keeps the web view and the possibly null creative.
	 */
	public DorrarixWebChromeClientSdk5(DorrarixWebView view, DorrarixCreative creative) {
		super(view, creative);
	}
	
    // Asks the user whether the requesting origin may use geolocation; when the
    // user allows it, grants the permission and remembers it.
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    	// deny request if adview is not displayed
    	if (!webview.displayed) {
    		// Denies without retaining the decision, so the page may ask again later.
    		callback.invoke(origin, false, false);
    		return;
    	}

        final AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
        builder.setMessage(origin + " wants to use your location.").setTitle("Location")
        .setCancelable(false)
        ;
        // Plain listeners, unlike the parent's dialogs; since the dialog cannot be cancelled, one
        // of the two buttons always answers the callback.
        builder.setPositiveButton("Allow", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                callback.invoke(origin, true, true);
            }});
        builder.setNegativeButton("Deny", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id) {
                callback.invoke(origin, false, false);
            }});
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
