/*
 * Checks the two JavaScript interfaces that MainActivity registers on its WebView, "app" and
 * "device", by calling their methods directly as the page would. Each test then watches what the
 * activity does in return: URLs and javascript: calls loaded into the WebView, intents started,
 * toasts shown, rows written to SQLite. Most results are read through lastLoaded, which drains the
 * main looper first, because the bridge's WebView calls reach it as posted tasks. The push token
 * flow depends on order: the token may arrive before or after the page reports that it has loaded,
 * and both orders must end with the token handed to the page.
 */
package kr.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private WebView webView;
    private MainActivity.JavascriptInterfaceApp app;
    private MainActivity.JavascriptInterfaceDevice device;
    private String token;

    @Before
    public void startMainActivity() {
        // The token is read before the activity starts, so each test knows the exact value the
        // bridge should hand out.
        token = FirebaseMessaging.getInstance().getToken().getResult();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the tasks the activity posted while starting, such as the first page load.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView);
        app = appBridgeOf(webView);
        // The same lookup as appBridgeOf, but under the name "device".
        device = (MainActivity.JavascriptInterfaceDevice) shadowOf(webView).getJavascriptInterface("device");
    }

    /** The "app" object that MainActivity registers on its WebView for the page. */
    static MainActivity.JavascriptInterfaceApp appBridgeOf(WebView webView) {
        return (MainActivity.JavascriptInterfaceApp) shadowOf(webView).getJavascriptInterface("app");
    }

    /**
     * Drains the main looper first so that loads the bridge posted have reached the WebView, then
     * returns the latest URL or javascript: string.
     */
    private String lastLoaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pushTokenWaitsForThePageAndReachesIt() throws Exception {
        // Before onPageLoaded the token is only stored, not pushed, so the last load is still the
        // home page.
        assertEquals("https://stg.app.mimevan.kr/", lastLoaded());
        assertEquals(token, app.getPushToken());
        assertEquals(token, new JSONObject(device.getDeviceInfo()).getString("pushToken"));

        app.onPageLoaded();
        // The pushed script calls the page's handler when it exists and otherwise leaves the token
        // in a global, so it works whichever side is ready first.
        assertEquals("javascript:window._onPushTokenLoaded ? window._onPushTokenLoaded('" + token + "') "
                + ": (window._loadedPushToken = '" + token + "');", lastLoaded());
    }

    @Test
    public void pushTokenArrivingAfterThePageLoadedIsSentAtOnce() throws Exception {
        // With the main looper paused and the activity only created, the token has not been
        // delivered yet when the page reports itself loaded.
        shadowOf(Looper.getMainLooper()).pause();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        webView = controller.get().findViewById(R.id.webView);
        MainActivity.JavascriptInterfaceApp early = appBridgeOf(webView);
        early.onPageLoaded();
        assertEquals("", early.getPushToken()); // not there yet
        // Once lastLoaded drains the looper, the late token is sent straight to the page, because
        // onPageLoaded was already seen.
        assertTrue(lastLoaded().contains("window._onPushTokenLoaded('" + token + "')"));
    }

    @Test
    public void deviceBridgeGivesInfoVibratesAndReportsTheVersion() throws Exception {
        // Stores a known ANDROID_ID after the activity has started, so deviceId must be read at
        // the time of the getDeviceInfo call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject info = new JSONObject(device.getDeviceInfo());
        assertEquals("a1b2", info.getString("deviceId"));
        assertEquals("1.1.4", info.getString("appVersion"));
        assertEquals("os_type.android", info.getString("osType"));
        assertEquals("platform_type.android", info.getString("platformType"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration comes as a string: "300" gives a 300 ms vibration, and an empty string
        // falls back to 50 ms.
        device.vibrate("300", "120");
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        device.vibrate("", "");
        assertEquals(50, shadowOf(vibrator).getMilliseconds());

        // The version is delivered as a javascript: call loaded into the page, not through a
        // return value.
        device.getDeviceVersion();
        assertEquals("javascript:window.setDeviceVersion('1.1.4')", lastLoaded());
    }

    @Test
    public void shareAndOpenCallsStartTheirIntents() throws Exception {
        // The extras come as a JSON object keyed by intent extra names. The started intent is a
        // chooser titled by the last argument, wrapping an ACTION_SEND intent with the given type.
        app.startActivityWithExtra(Intent.ACTION_SEND, "{\"android.intent.extra.TEXT\":\"안녕\",\"android.intent.extra.SUBJECT\":\"s\"}",
                "text/plain", "공유");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("공유", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("안녕", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("s", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // The addresses are separated by ';' and each is URL-decoded, so the percent-encoded
        // content URI comes back decoded while the https entry is unchanged.
        app.startActivityWithMultipleUrls(Intent.ACTION_SEND_MULTIPLE, Intent.EXTRA_STREAM,
                "content%3A%2F%2Fa%2F1.jpg;https://b/2.jpg", "image/*", "사진");
        Intent many = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals("image/*", many.getType());
        ArrayList<Uri> uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://a/1.jpg"), uris.get(0));
        assertEquals(Uri.parse("https://b/2.jpg"), uris.get(1));

        // openBrowser starts a plain ACTION_VIEW with the address as its data.
        app.openBrowser("https://example.com/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/x"), view.getData());
    }

    @Test
    public void callNeedsThePhonePermission() throws Exception {
        // Without CALL_PHONE nothing is started, and a toast reports the missing permission.
        app.call("01012345678");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("앱에 전화권한이 없습니다."));

        // Once the permission is granted, the same number is dialled directly with ACTION_CALL and
        // a tel: URI.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.call("01012345678");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:01012345678"), call.getData());
    }

    @Test
    public void setAuthorizationKeepsOneRowInsertedThenUpdated() throws Exception {
        // Each call replaces the value in the single row. An empty string stores null, and the row
        // stays.
        app.setAuthorization("Bearer a");
        assertEquals("Bearer a", storedAuthorization());
        app.setAuthorization("Bearer b");
        assertEquals("Bearer b", storedAuthorization());
        app.setAuthorization("");
        assertNull(storedAuthorization());
    }

    /**
     * Opens the helper's database on each call and requires exactly one row, so an insert where an
     * update belongs would fail here. Column 0 holds the stored value.
     */
    private String storedAuthorization() {
        SQLiteDatabase db = new SqliteHelper(activity).getReadableDatabase();
        Cursor cursor = db.query(SqliteHelper.AUTHORIZATION_TABLE, null, null, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        db.close();
        return value;
    }

    @Test
    public void smallPageCalls() throws Exception {
        // With the menu reported open, back closes it through the page instead of leaving. Once
        // the menu is reported closed, back finishes the activity.
        app.onMenuToggled("Y");
        activity.onBackPressed();
        assertEquals("javascript:window.closeRightMenu();", lastLoaded());
        assertFalse(activity.isFinishing());
        app.onMenuToggled("N");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // clearCache("all") must clear the WebView's cache.
        app.clearCache("all");
        assertTrue(shadowOf(webView).wasClearCacheCalled());

        // The splash covers the still-invisible WebView until the page reports all its parts
        // loaded. Then the splash is removed and the WebView shown.
        View splash = activity.findViewById(R.id.img_splashbackground);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        app.onAllPartsLoaded();
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void onPageLoadedConfirmsTheNotificationThatWaited() throws Exception {
        // A notification intent with a purpose and an id makes the activity keep the id until the
        // page says it has loaded.
        Intent intent = new Intent(activity, MainActivity.class)
                .putExtra("notificationPurpose", "notice").putExtra("notificationId", "12");
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = opened.findViewById(R.id.webView);
        assertEquals("https://stg.app.mimevan.kr/", lastLoaded());
        MainActivity.JavascriptInterfaceApp bridge = appBridgeOf(webView);
        // onPageLoaded runs on a background thread, as the page's bridge calls do, so its WebView
        // work has to be posted to the main looper.
        Thread page = new Thread(() -> { // the page calls the bridge on a thread of its own
            try {
                bridge.onPageLoaded();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        page.start();
        page.join();
        // Runs only the first queued task, so the confirmation for notification 12 must be queued
        // ahead of the push-token call. If it were not, the last URL here would be the token
        // script.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the confirmation, before the push token
        assertEquals("javascript:window._confirmPushNotification(12);", shadowOf(webView).getLastLoadedUrl());
    }
}
