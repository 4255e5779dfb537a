/*
 * Answers a web view's JavaScript alert, confirm, beforeunload and prompt calls with
 * non-cancelable AlertDialogs built on the web view's top context, or cancels them at once while
 * the ad view is not displayed. Page loading progress drives the loading indicator of the expander
 * activity held by the web view's JavaScript interface. Fullscreen custom-view requests go to the
 * UI set through setDorrarixUI on SDK 12 and up. On older versions they are shown or killed here,
 * based on display state, user touch, the autoplay permission and the per-size autoplay interval.
 * The callback stored in the web view's mCustomViewCallback is what onHideCustomView later
 * notifies.
 */
package com.dorrarix.android.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/** 
 * Chrome client for ad web views: JavaScript dialogs, loading progress
 * and fullscreen custom video views.
 * */

public class DorrarixWebChromeClient extends WebChromeClient {
    static final String TAG = "DorrarixWebChromeClient";
    /**
     * Owning web view; its displayed and touched flags, top context and custom-view helpers decide
     * what every callback here does.
     */
    DorrarixWebView webview;
    /**
     * Stays null until setDorrarixUI is called; on SDK 12 and up, custom view events are dropped
     * while it is null.
     */
    DorrarixBrowserActivity.DorrarixUI ui = null;
    /**
     * May be null; on older SDKs a null creative makes custom views show without any autoplay
     * checks.
     */
    DorrarixCreative parentCreative;
    
    void setDorrarixUI(DorrarixBrowserActivity.DorrarixUI dorrarixUI){
        ui = dorrarixUI;
    }
    DorrarixWebChromeClient(DorrarixWebView view, DorrarixCreative creative){
        super();
        webview = view;
        parentCreative = creative;
    }
    /**
     * Any value below 100 starts the loading indicator and exactly 100 stops it, so progress 30,
     * 70, 100 calls startLoading twice and then stopLoading once.
     */
    public void onProgressChanged(WebView view, int newProgress) {
        // only when an expander activity is showing
        if(webview.getJavascriptInterface().expanderActivity!=null){
            if(newProgress!=100){
                webview.getJavascriptInterface().expanderActivity.startLoading();
            }
            else{
                webview.getJavascriptInterface().expanderActivity.stopLoading();
            }
        }
        
    }
    
    /**
     * Returning true tells WebView the dialog is handled here, so the JsResult must be confirmed
     * or cancelled exactly once or the page's script stays blocked.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
        // ignore request if adview is not displayed
        if (!webview.displayed) {
        	// Returning true keeps WebView from showing its own dialog, so nothing appears while
        	// the ad is off screen; cancelling lets the page's script go on.
        	result.cancel();
        	return true;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
        // Not cancelable, so the back key cannot dismiss the dialog without answering the result;
        // the OK button is the only way out.
        builder.setMessage(message)
        .setCancelable(false)
        ;
        builder.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int id) {
                result.confirm();
            }});
        final AlertDialog alert = builder.create();
        alert.show();
        
        return true;
    }
    
    /**
     * OK confirms, making the page's confirm() return true; Cancel cancels, making it return
     * false.
     */
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result){
     	// ignore request if adview is not displayed
     	if (!webview.displayed) {
     		// Cancelling makes the page's confirm() return false without the user being asked.
     		result.cancel();
     		return true;
     	}

        final AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
        builder.setMessage(message)
        .setCancelable(false)
        ;
        builder.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int id) {
                result.confirm();
            }});
        builder.setNegativeButton(android.R.string.cancel, new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int id) {
                result.cancel();
            }});
        final AlertDialog alert = builder.create();
        alert.show();
        
        return true;
    }
    
    /**
     * Confirming lets the pending navigation proceed, while cancelling keeps the current page.
     */
    public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result){
     	// ignore request if adview is not displayed
      	if (!webview.displayed) {
      		result.cancel();
      		return true;
      	}

        final AlertDialog.Builder builder = new AlertDialog.Builder(webview.getTopContext());
        builder.setMessage(message).setTitle("Confirm Navigation")
        .setCancelable(false)
        ;
        builder.setPositiveButton("Leave this Page", new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int id) {
                result.confirm();
            }});
        builder.setNegativeButton("Stay on this Page", new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int id) {
                result.cancel();
            }});
        final AlertDialog alert = builder.create();
        alert.show();
        
        return true;
    }
    
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result){
     	// ignore request if adview is not displayed
      	if (!webview.displayed) {
      		result.cancel();
      		return true;
      	}
      	
        final Context context = webview.getTopContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editInput = new EditText(context);
        
        // With a null default the input field starts empty.
        if (defaultValue != null) {
        	editInput.setText(defaultValue);
        }
        
        builder.setMessage(message).setView(editInput)
        .setCancelable(false)
		.setPositiveButton(android.R.string.ok, new Dorrarix.ObjectOnClickListener(result, editInput){
			public void onClick(DialogInterface dialog, int whichButton){
				// The text is read at click time, so the user's edits are what the page's prompt()
				// receives; Cancel makes prompt() return null instead.
				String value = editInput.getText().toString();
				result.confirm(value);
			}
		})
		.setNegativeButton(android.R.string.cancel, new Dorrarix.ObjectOnClickListener(result){
            public void onClick(DialogInterface dialog, int whichButton){
            	result.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return true;
    }
    
    public void onShowCustomView(View view, CustomViewCallback callback){
    	// Both overloads share one path, with the single-argument form using an unspecified
    	// orientation.
    	onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, callback);
    }

    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback){
    	// SDK 12 and up hands the view to the UI; older versions show or kill
    	// the native video view here
        try {
            // Parses the SDK level string, then compares it with 12, the HONEYCOMB_MR1 code.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1){
                if(this.ui!=null){
                    this.ui.onShowCustomView(view,requestedOrientation,callback);
                }
            }
            else{
            
                // Stored before any check, so onHideCustomView can notify this callback even when
                // the view is later killed.
                webview.mCustomViewCallback = callback;
    
                // ad view not displayed: kill the native video view
                if (!webview.displayed) {
                    // Only FrameLayout views are killed or shown; any other view type returns with
                    // nothing done.
                    if(view instanceof FrameLayout){
                        webview.killCustomViewVideo(view, callback);
                    }
                    return;
                }
                
                webview.jsInterface.checkPermissionsForUserInteraction("null", "error");
                if (parentCreative == null){
                    // no parent creative: show the video
                    if(view instanceof FrameLayout){
                        webview.showCustomViewVideo(view, callback);
                    }
                    return;
                }
                // not touched by the user: only autoplay if allowed and the interval has passed
                if(!webview.touched && this.parentCreative!=null ){
                    if(!parentCreative.parentAdView.allowAutoplay() || 
                       !Dorrarix.getInstance().hasBeenIntervalSinceLastAutoplay(parentCreative.parentAdView.getSize())){
                        // kill
                        if(view instanceof FrameLayout){
                            webview.killCustomViewVideo(view, callback);
                        }
                        return;
                    }
                    // Records the autoplay and its time keyed by ad size, so the next untouched
                    // autoplay for the same size measures its interval from now.
                    parentCreative.hasAutoplayed = true;
                    DorrarixAdView.lastAutoplayTime.put(parentCreative.parentAdView.getSize(), System.currentTimeMillis());
                    // fall through
                }
                
                if(view instanceof FrameLayout){
                    webview.showCustomViewVideo(view, callback);
                }
            }
        } catch (Exception e) {
        	// ignore failures
        }

    }

    public void onHideCustomView(){
    	// SDK 12 and up hands off to the UI, otherwise notifies the stored callback
        
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        if(sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR1){
            if(this.ui!=null){
                this.ui.onHideCustomView();
            }
            
        }
        else{
            try {
                // Looks up onCustomViewHidden by reflection on the stored callback's class; a null
                // callback or a failed lookup or call is swallowed, so hiding then does nothing.
                Method m = webview.mCustomViewCallback.getClass().getMethod("onCustomViewHidden");
                m.invoke(webview.mCustomViewCallback);
            } catch (Exception e) {}
        }
    }
    
}
