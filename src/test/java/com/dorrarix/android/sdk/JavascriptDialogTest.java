/*
 * Checks how a displayed banner's WebChromeClient turns JavaScript dialogs and geolocation prompts
 * into alert dialogs and returns the user's choice to the page. Each result reports to the
 * confirmed list through its receiver; answer() clicks a button, idles the main looper and reads
 * the outcome. When the web view is not displayed, no dialog opens and every request is refused.
 */
package com.dorrarix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class JavascriptDialogTest extends SdkTest {

    /**
     * Filled by the receiver each result() passes in.
     */
    final List<JsResult> confirmed = new ArrayList<JsResult>();

    JsPromptResult result() {
        return new JsPromptResult(confirmed::add);
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs work posted by the click before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the shown dialog and tells how it answered the page. */
    String answer(int button, JsPromptResult result) {
        click(button);
        // Cancellation is checked first; otherwise a result in the confirmed list reads ok plus
        // its string, null for alerts and confirms, and anything else reads none.
        return shadowOf(result).wasCancelled() ? "cancel" : confirmed.contains(result) ? "ok " + result.getStringResult() : "none";
    }

    @Test
    public void displayedAdsDialogsAnswerThePage() throws Exception {
        DorrarixWebView web = bannerWithAd().creative.webview;
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        JsPromptResult r;

        // Each handler returns true, so the client handles the dialog itself.
        assertTrue(client.onJsAlert(web, "", "hi", r = result()));
        assertEquals("hi", message());
        assertEquals("ok null", answer(AlertDialog.BUTTON_POSITIVE, r));
        assertTrue(client.onJsConfirm(web, "", "sure?", r = result()));
        assertEquals("sure?", message());
        assertEquals("ok null", answer(AlertDialog.BUTTON_POSITIVE, r));
        client.onJsConfirm(web, "", "sure?", r = result());
        // The negative button cancels instead.
        assertEquals("cancel", answer(AlertDialog.BUTTON_NEGATIVE, r));
        assertTrue(client.onJsBeforeUnload(web, "", "unsaved", r = result()));
        assertEquals("unsaved", message());
        assertEquals("Confirm Navigation", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("ok null", answer(AlertDialog.BUTTON_POSITIVE, r));
        client.onJsBeforeUnload(web, "", "unsaved", r = result());
        assertEquals("cancel", answer(AlertDialog.BUTTON_NEGATIVE, r));
        assertTrue(client.onJsPrompt(web, "", "name?", "Ann", r = result()));
        assertEquals("name?", message());
        // The prompt view is an EditText prefilled with the default; its text when OK is clicked,
        // here Bob, becomes the result.
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Ann", input.getText().toString());
        input.setText("Bob");
        assertEquals("ok Bob", answer(AlertDialog.BUTTON_POSITIVE, r));
        // A null default still shows the prompt.
        client.onJsPrompt(web, "", "name?", null, r = result());
        assertEquals("cancel", answer(AlertDialog.BUTTON_NEGATIVE, r));

        // Not displayed: all four handlers still return true but show nothing, as the unchanged
        // count proves, and each result is cancelled.
        web.displayed = false;
        int shown = ShadowDialog.getShownDialogs().size();
        JsPromptResult[] ignored = {result(), result(), result(), result()};
        assertTrue(client.onJsAlert(web, "", "hi", ignored[0]) && client.onJsConfirm(web, "", "?", ignored[1])
                && client.onJsBeforeUnload(web, "", "?", ignored[2]) && client.onJsPrompt(web, "", "?", "", ignored[3]));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        for (JsPromptResult ignoredResult : ignored) {
            assertTrue(shadowOf(ignoredResult).wasCancelled());
        }
    }

    @Test
    public void locationPromptAsksTheUserWhileTheAdIsDisplayed() throws Exception {
        DorrarixWebView web = bannerWithAd().creative.webview;
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        List<String> calls = new ArrayList<String>();
        // Records each call as origin, allow and retain.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> calls.add(origin + " " + allow + " " + retain);

        client.onGeolocationPermissionsShowPrompt("http://ad.test", callback);
        assertEquals("http://ad.test wants to use your location.", message());
        // Allowing grants and retains: true true.
        click(AlertDialog.BUTTON_POSITIVE);
        client.onGeolocationPermissionsShowPrompt("http://ad.test", callback);
        click(AlertDialog.BUTTON_NEGATIVE);
        web.displayed = false;
        int shown = ShadowDialog.getShownDialogs().size();
        // No dialog opens; the callback is denied at once with false false.
        client.onGeolocationPermissionsShowPrompt("http://ad.test", callback);

        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of("http://ad.test true true", "http://ad.test false false", "http://ad.test false false"), calls);
    }
}
