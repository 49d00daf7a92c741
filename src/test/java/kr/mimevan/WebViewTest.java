/*
 * Covers how MainActivity's WebView behaves: which page it opens from a notification intent, how
 * its WebViewClient routes links and errors, and how the back key moves through history. It also
 * covers how its FullscreenableChromeClient handles full-screen video, file upload, pop-ups, page
 * permissions and the keyboard. start builds a fully set-up MainActivity from an intent and drains
 * the main looper, and client and chrome return the clients the activity installed. Each callback
 * is then invoked directly as the WebView would invoke it, with small hand-made request, error and
 * permission objects. File upload gets a reflective WebView provider for that one test, removed
 * afterwards.
 */
package kr.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * The address the app opens by default; links on this origin stay in the WebView.
     */
    private static final String HOME = "https://stg.app.mimevan.kr/";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startMainActivity() {
        // Every test begins with a plain MainActivity. start can be called again to replace it,
        // and the fields then point at the new instance.
        start(new Intent());
    }

    /**
     * Replaces controller, activity and webView with a new instance and drains the looper, so the
     * first load has already happened when start returns.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private FullscreenableChromeClient chrome() {
        return (FullscreenableChromeClient) shadowOf(webView).getWebChromeClient();
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Only the URL and the main-frame flag vary: every request is a GET with a user gesture, no
     * redirect and null headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void notificationExtrasPickTheUrl() {
        // With a notification purpose, click_action is joined to HOME. A path with or without a
        // leading slash gives HOME plus the path, and a full address on the same origin is used as
        // it is.
        start(new Intent().putExtra("notificationPurpose", "notice").putExtra("click_action", "/notice/3"));
        assertEquals(HOME + "notice/3", shadowOf(webView).getLastLoadedUrl());
        start(new Intent().putExtra("notificationPurpose", "notice").putExtra("click_action", "event/4"));
        assertEquals(HOME + "event/4", shadowOf(webView).getLastLoadedUrl());
        start(new Intent().putExtra("notificationPurpose", "notice").putExtra("click_action", HOME + "event/9"));
        assertEquals(HOME + "event/9", shadowOf(webView).getLastLoadedUrl());
        // An address on another origin falls back to HOME, and so does any click_action sent
        // without a notification purpose.
        start(new Intent().putExtra("notificationPurpose", "notice").putExtra("click_action", "https://x.kr/a"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl()); // another site's address isn't loaded
        start(new Intent().putExtra("click_action", "/notice/3"));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationWhileOpenOpensItsLinkOnThePage() {
        // While the activity is open, a notification intent goes to the page through
        // window.openLink. The argument is the path and query relative to HOME, JSON-escaped so
        // that each slash is written as backslash-slash, and the bare origin becomes "/".
        controller.newIntent(new Intent().putExtra("notificationPurpose", "notice")
                .putExtra("click_action", "https://stg.app.mimevan.kr/notice/5?x=1"));
        assertEquals("window.openLink(\"\\/notice\\/5?x=1\");", shadowOf(webView).getLastEvaluatedJavascript());
        controller.newIntent(new Intent().putExtra("notificationPurpose", "notice").putExtra("click_action", "https://stg.app.mimevan.kr"));
        assertEquals("window.openLink(\"\\/\");", shadowOf(webView).getLastEvaluatedJavascript());

        // Without a notification purpose there is no link to open, and the activity only logs to
        // the page's console.
        controller.newIntent(new Intent().putExtra("click_action", "/notice/6"));
        assertEquals("javascript:console.log('Cannot openLink');", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void holdingTheHiddenButtonOpensTheAddressEditor() {
        View button = activity.findViewById(R.id.input_uri);
        View editor = activity.findViewById(R.id.temp_edit_layout);
        TextView address = activity.findViewById(R.id.text_edit);
        // Pressing the hidden button starts a timer: after 4 seconds the editor is still hidden,
        // and by 5 seconds it shows. After release the field holds the current address.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, editor.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, editor.getVisibility());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(HOME, address.getText().toString());

        // Confirming an edited address loads it and hides the editor again.
        address.setText("https://dev.mimevan.kr/");
        activity.findViewById(R.id.uri_btn).performClick();
        assertEquals("https://dev.mimevan.kr/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, editor.getVisibility());
    }

    /**
     * Registers an outside activity both for a plain VIEW intent of the address and for the same
     * intent with CATEGORY_BROWSABLE, so the link resolves whichever form the client checks.
     */
    private void resolvable(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, info);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(view).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    @Test
    public void linksLoadInTheWebViewOrStartTheirApps() {
        // An intent: URI naming a component of this app is started with the component cleared and
        // CATEGORY_BROWSABLE added.
        client().shouldOverrideUrlLoading(webView, request("intent:#Intent;component=kr.mimevan/.AlarmActivity;end"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertNull(link.getComponent()); // a page names no component of the app
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here on, starting an activity that nothing resolves fails, so each outside link
        // below needs its resolvable registration first.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Same-origin addresses and javascript: URLs are loaded into this WebView and reported as
        // handled.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://stg.app.mimevan.kr/shop")));
        assertEquals("https://stg.app.mimevan.kr/shop", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client().shouldOverrideUrlLoading(webView, request("javascript:go()")));
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
        resolvable("https://x.kr/a");
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://x.kr/a"))); // other sites open in the browser
        // The outside address is started for another app and not loaded, so the last load is still
        // the javascript: one.
        assertEquals(Uri.parse("https://x.kr/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());

        // market: links start the store with the URI unchanged.
        resolvable("market://details?id=kr.pay");
        assertTrue(client().shouldOverrideUrlLoading(webView, request("market://details?id=kr.pay")));
        assertEquals(Uri.parse("market://details?id=kr.pay"), shadowOf(activity).getNextStartedActivity().getData());

        resolvable("paycard://pay/1");
        assertTrue(client().shouldOverrideUrlLoading(webView, request("intent://pay/1#Intent;scheme=paycard;package=kr.card;end")));
        assertEquals(Uri.parse("paycard://pay/1"), shadowOf(activity).getNextStartedActivity().getData());

        // When the scheme doesn't resolve, the store is opened on the package named in the intent
        // through a market details link.
        resolvable("market://details?id=kr.card2");
        assertTrue(client().shouldOverrideUrlLoading(webView, request("intent://pay/2#Intent;scheme=paycard2;package=kr.card2;end")));
        assertEquals(Uri.parse("market://details?id=kr.card2"), shadowOf(activity).getNextStartedActivity().getData());

        // An ISP link that nothing handles returns false and shows a toast.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("ispmobile://pay")));
        assertEquals("ISP 어플리케이션이 없습니다.", ShadowToast.getTextOfLatestToast());

        // A finished load of the viewer address turns the screen to landscape. The next link back
        // to HOME turns it to portrait again.
        client().onPageFinished(webView, "https://docs.google.com/viewer?url=a.pdf");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        client().shouldOverrideUrlLoading(webView, request(HOME));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * An error that carries only a code and a description built from it.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }

    @Test
    public void offlineErrorClosesTheScreenWithAToast() {
        // Neither a connection error nor a host-lookup failure of a subresource closes the screen.
        client().onReceivedError(webView, request(HOME), error(WebViewClient.ERROR_CONNECT));
        client().onReceivedError(webView, request(HOME + "ad.js", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertFalse(activity.isFinishing());
        // A host-lookup failure of the main frame shows a toast and finishes the activity.
        client().onReceivedError(webView, request(HOME), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("인터넷에 연결할 수 없습니다."));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInHistoryAndLeavesOnHomeOrLogin() {
        // Two history entries and a loaded page other than HOME make back go back one step instead
        // of leaving.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(HOME + "notice/1");
        webView.loadUrl(HOME + "notice/1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // On a login page back does not go back: the go-back count stays 1 and the activity
        // finishes.
        shadowOf(webView).pushEntryToHistory(HOME + "login?next=1");
        webView.loadUrl(HOME + "login?next=1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversTheDecorInLandscapeAndIsRestored() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Remembers the child count and the orientation, so the test can check that hiding the
        // video restores both.
        int children = decor.getChildCount();
        int orientation = activity.getRequestedOrientation();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback records that the chrome client asked the player to leave full screen.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        // The video arrives wrapped in one new container appended as the decor's last child. The
        // screen turns landscape and the window goes full screen.
        assertEquals(children + 1, decor.getChildCount());
        assertSame(video, ((ViewGroup) decor.getChildAt(children)).getChildAt(0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Hiding removes the container, calls the callback, and restores the earlier orientation
        // and the window flags.
        chrome().onHideCustomView();
        assertEquals(children, decor.getChildCount());
        assertTrue(hidden[0]);
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** FileChooserParams.parseResult asks the WebView implementation, which Robolectric lacks: this one parses as it does. */
    private static void setWebViewProviderParsingFileChooserResults(boolean set) throws Exception {
        // Both are hidden framework interfaces, so they are loaded by name and implemented with
        // dynamic proxies. Every provider method answers with the Statics proxy.
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        // For RESULT_OK with data, the parser returns a one-element array holding the intent's
        // data URI. Any other result gives null, which is what the page receives on a cancel.
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics}, (proxy, method, args) ->
                (int) args[0] == Activity.RESULT_OK && args[1] != null ? new Uri[] {((Intent) args[1]).getData()} : null);
        Object instance = Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[] {provider}, (proxy, method, args) -> parser);
        // The provider is kept in this static field, so setting it routes the framework's parsing
        // to the proxy, and passing false clears it for other tests.
        Field field = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, set ? instance : null);
    }

    @Test
    public void fileUploadHandsThePickedOrTakenImageOrNullToThePage() throws Exception {
        // Holds the last value passed to the page's callback; the array lets the lambda assign to
        // it.
        Uri[][] received = {null};
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        MainActivity.JavascriptInterfaceApp app = BridgeTest.appBridgeOf(webView);
        setWebViewProviderParsingFileChooserResults(true);
        try {
            // With null params, the chooser starts an ACTION_GET_CONTENT for images and waits for
            // its result.
            assertTrue(chrome().onShowFileChooser(webView, callback, null));
            IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals("image/*", picker.intent.getType());
            Uri picked = Uri.parse("content://media/external/images/7");
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(picked, received[0][0]);

            // With camera-direct set through the bridge, the chooser starts the camera instead,
            // with an output URI from the app's FileProvider.
            app.setCameraDirect(true);
            chrome().onShowFileChooser(webView, callback, null);
            IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("kr.mimevan.stg.fileprovider", photo.getAuthority());
            // The camera returns no data, so the page receives the output URI made before the
            // camera started, not anything parsed from the result.
            shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
            assertEquals(photo, received[0][0]);

            chrome().onShowFileChooser(webView, callback, null);
            // A cancelled picker hands null to the page.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(received[0]);
        } finally {
            // Resets the bridge flag and removes the provider even when an assertion fails, so
            // other tests see the default state.
            app.setCameraDirect(false);
            setWebViewProviderParsingFileChooserResults(false);
        }
    }

    @Test
    public void popUpsGetANewWebViewAndPagePermissionsAreGranted() {
        // A pop-up request carries a transport inside a message. onCreateWindow must put a new
        // WebView into it and add that WebView as the last child of the calling one.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome().onCreateWindow(webView, false, true, message));
        assertSame(transport.getWebView(), webView.getChildAt(webView.getChildCount() - 1));

        // The home origin gets both camera and microphone; any other origin is denied.
        assertEquals(2, askCameraAndMicrophone(HOME).length);
        assertEquals(0, askCameraAndMicrophone("https://x.kr/").length); // denied to other sites
    }

    /** What the page of the origin is granted; none when it is denied. */
    private String[] askCameraAndMicrophone(String origin) {
        // Filled by grant or by deny. It stays null if the chrome client does neither, and the
        // caller's length check then throws.
        String[][] granted = {null};
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { granted[0] = new String[0]; }
        });
        return granted[0];
    }

    @Test
    public void keyboardShownAndHiddenReachThePageOnceLoaded() throws Exception {
        // The first child of the content view is the layout the activity set, so global layout
        // events dispatched on it reach the activity's keyboard check.
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Before onPageLoaded a keyboard change loads nothing, so the last load is still HOME.
        setKeyboardHeight(content, 300);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        setKeyboardHeight(content, 0);

        // After the page has loaded, showing and hiding the keyboard each load a javascript: call
        // that reaches the page's handler if one is defined.
        BridgeTest.appBridgeOf(webView).onPageLoaded();
        setKeyboardHeight(content, 300);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window._onKeyboardShown ?"));
        setKeyboardHeight(content, 0);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window._onKeyboardHidden ?"));
    }

    /** The window's visible frame stays as it is; the root below it grows by the keyboard's height. */
    private static void setKeyboardHeight(View content, int height) {
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        View root = content.getRootView();
        // With height 0 the root matches the visible frame, which reads as no keyboard.
        // Dispatching a global layout makes the listener measure again at once.
        root.layout(0, 0, root.getWidth(), frame.height() + height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
