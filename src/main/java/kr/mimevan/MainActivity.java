/*
 * Runs the service's web app in a full-screen WebView and links it to native features both ways.
 * onCreate finds the views, asks Firebase Messaging for a push token, configures the WebView and
 * its client, and loads the start address that processIntent chooses. The page calls native code
 * through the "device" and "app" objects. The activity pushes events into the page by loading
 * javascript: URLs: keyboard changes, the push token, notification confirmation and closing the
 * right menu. The pageLoaded flag gates those pushes, and a notification id that arrives before
 * the page is ready waits in pendingConfirmNotificationId. Holding a hidden button for five
 * seconds shows a field that replaces the base address at runtime.
 */
package kr.mimevan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {
    private Context mContext;
    private static String TAG = "Mimevan";

    private RelativeLayout temp_edit_layout;
    private TextView text_edit;
    private Button input_uri, uri_btn;
    private WebView mWebView;
    private WebSettings mWebSettings;

    /**
     * Prefix for the document viewer pages. shouldOverrideUrlLoading, onPageFinished and
     * onBackPressed match it to switch screen orientation, and its "/" subpaths stay inside the
     * WebView.
     */
    private String CHECK_PDF_URL = "https://docs.google.com";
    /**
     * Base address of the service. isServiceUrl, processIntent and onBackPressed all compare
     * against it, and uri_btn can overwrite it, so every one of those checks follows the new
     * value.
     */
    private String MIMEVAN_URL = "https://stg.app.mimevan.kr/";

    private boolean isCompleted = false;
    /**
     * Both are set whenever shouldOverrideUrlLoading intercepts a navigation to the viewer prefix.
     */
    private boolean isReadCompletePDF = false;
    private String tempURL = "";

    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private long pressedTime = 0;
    private final int MULTIPLE_PERMISSIONS = 1001;
    private Vibrator vibe;
    private Activity mActivity = this;

    private int volume = 0;
    /**
     * Set once by onAllPartsLoaded. trySplashClosing does nothing until it is true.
     */
    private Boolean isWebLoaded = false;

    /**
     * checkTime counts how many milliseconds the hidden button has been held. mHiddenHandler
     * raises it in steps of 1000, and releasing the button resets it to 0.
     */
    long then = 0, checkTime = 0, getPressedTime = 0;

    private RelativeLayout relativeLayout;
    private ImageView splashImageView;
    private AnimationDrawable currentAnimation;
    int currentAnimationIndex = 0;
    long startAnimationTime = 0;
    int nextCoolTime = 0, screenHeight = 0;

    /**
     * onActivityResult compares incoming request codes against these two values.
     */
    public static int REQUEST_FILE_CHOOSER = 100, REQUEST_CAMERA = 200; // 파일 업로드 관련 콜백 변수 정의
    /**
     * onActivityResult hands the picked or captured Uris to this callback. Only the file-chooser
     * branch sets it back to null afterwards.
     */
    public ValueCallback mFilePathCallback;

    public static ContextWrapper cw;
    public static boolean cameraDirect = false;
    /**
     * This is the Uri delivered to mFilePathCallback when a REQUEST_CAMERA result comes back OK.
     */
    public static Uri mImageCaptureUri;

    Timer checkTimer;

    /**
     * Holds the start address that processIntent computes in onCreate.
     */
    String loadUrl = "";

    InputMethodManager im;

    /**
     * Any message sent here stops Glide requests tied to mContext, hides the splash image and
     * shows the WebView.
     */
    private Handler mScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Glide.with(mContext).onStop();
            splashImageView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Each message shows a toast and adds 1000 to checkTime. Held from t=0, the ticks at 1 s, 2 s
     * and so on reach checkTime 5000 at 5 s, and the URL field appears then. Releasing at 3 s
     * resets the count, so the next hold starts again from zero.
     */
    private Handler mHiddenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reposting before anything else keeps the ticks coming once a second. obtainMessage()
            // carries what=0, which is exactly what removeMessages(0) on ACTION_UP clears, so
            // releasing the button stops the chain.
            mHiddenHandler.sendMessageDelayed(mHiddenHandler.obtainMessage(), 1000);
            Toast.makeText(mContext, "입력창이 곧 나옵니다.", Toast.LENGTH_SHORT).show();

            checkTime += 1000;
            if (checkTime >= 5000) {
                temp_edit_layout.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Called by the layout listener only when the keyboard state flips. Nothing is sent until
     * pageLoaded is true. The ternary lets a page without the hook log a message instead of
     * throwing a script error.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (pageLoaded) {
            if (visible)
                mWebView.loadUrl("javascript:" +
                        "window._onKeyboardShown ? " +
                        "window._onKeyboardShown() : " +
                        "console.log('no window._onKeyboardShown');");
            else
                mWebView.loadUrl("javascript:" +
                        "window._onKeyboardHidden ? " +
                        "window._onKeyboardHidden() : " +
                        "console.log('no window._onKeyboardHidden');");
        }
    }

    /**
     * Measures the keyboard as the gap between the root view height and the visible display frame.
     * The threshold is 100 dp, or 148 dp from Lollipop on. At density 3 that is 444 px, so a 2400
     * px root with a 1500 px visible frame (gap 900) counts as shown. alreadyOpen starts false, so
     * the listener fires only on real transitions and never on the first hidden layout.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final int defaultKeyboardHeightDP = 100;
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP +
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Global layout runs on every relayout, so an unchanged state returns here and
                // does not notify the page again.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }

    /**
     * ORs the two flags into the current visibility bits, so other flags already set are kept.
     * isImmersiveModeEnabled is only logged.
     */
    private void hideNavigationBar() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        Log.d("CMG", "MainActivity,  hideNavigationBar:  isImmersiveModeEnabled=" + isImmersiveModeEnabled);
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }


    /**
     * Reapplied on every resume, not just in onCreate, so the bars are hidden again after the user
     * comes back to the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavigationBar();
        }
    }

    /**
     * Acts only after the page has reported that everything loaded and while the splash layout is
     * still showing, so repeated calls do nothing. It changes views and must run on the UI thread,
     * which is why onAllPartsLoaded posts it.
     */
    public void trySplashClosing() {
        if (isWebLoaded) {
            if (relativeLayout.getVisibility() != View.GONE) {
                mWebView.setVisibility(View.VISIBLE);
                relativeLayout.setVisibility(View.GONE);
                Log.i(TAG, "TIME TRACKING : MainActivity.trySpalshClosing");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "TIME TRACKING : MainActivity.onCreate");
        getPressedTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The token arrives asynchronously, either before or after the page loads. If the page is
        // already loaded, the token is injected here. Otherwise onPageLoaded injects it later. The
        // script calls _onPushTokenLoaded when the page defines it, and otherwise leaves the token
        // in window._loadedPushToken for the page to read.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                loadedPushToken = task.getResult();
                Log.i(TAG, "Pushtoken loaded : " + loadedPushToken);

                if (mWebView != null) {
                    if (pageLoaded) {
                        if (loadedPushToken != null) {
                            Log.i(TAG, "Set Pushtoken #1 : " + loadedPushToken);
                            mWebView.loadUrl("javascript:" +
                                    "window._onPushTokenLoaded ? " +
                                    "window._onPushTokenLoaded('" + loadedPushToken + "') " +
                                    ": (window._loadedPushToken = '" + loadedPushToken + "');");
                        } else {
                            Log.i(TAG, "Pushtoken no loaded Pushtoken");
                        }
                    } else {
                        Log.i(TAG, "Pushtoken not page loaded");
                    }
                } else {
                    Log.i(TAG, "Pushtoken has no webview");
                }
            }
        });

        // mContext must be set before anything uses it: the handlers, toasts, makeDeviceJson and
        // the bridge calls.
        mContext = this;
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavigationBar();
        }

        // Resizes the window when the soft keyboard opens, so the page shrinks above the keyboard
        // instead of being panned.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        relativeLayout = (RelativeLayout) findViewById(R.id.img_splashbackground);

        uri_btn = (Button) findViewById(R.id.uri_btn);
        text_edit = (TextView) findViewById(R.id.text_edit);
        temp_edit_layout = (RelativeLayout) findViewById(R.id.temp_edit_layout);

        // Replaces MIMEVAN_URL with the typed text, so service-page checks and login detection now
        // follow the new base. It also installs a client that loads every URL inside the WebView.
        // That client drops the external-intent routing, the page-finished handling and the error
        // handling of the client set up below.
        uri_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MIMEVAN_URL = text_edit.getText().toString();
                temp_edit_layout.setVisibility(View.GONE);
                checkTime = 0;
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "load url #1 : " + url);
                        view.loadUrl(url);
                        return true;
                    }
                });
                mWebView.loadUrl(MIMEVAN_URL);
            }
        });

        input_uri = (Button) findViewById(R.id.input_uri);
        // ACTION_DOWN starts the one-second tick chain. ACTION_UP stops it, resets the count and
        // pre-fills the field with the current base. Returning false lets the button's normal
        // touch handling continue.
        input_uri.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        then = System.currentTimeMillis();
                        mHiddenHandler.sendMessageDelayed(mHiddenHandler.obtainMessage(), 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                        checkTime = 0;
                        text_edit.setText(MIMEVAN_URL);
                        mHiddenHandler.removeMessages(0);
                        break;
                }
                return false;
            }
        });

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
        mWebView.clearHistory();
        // The page sees these objects as window.device and window.app. Their annotated methods run
        // on a WebView background thread, not the UI thread. That is why the methods that touch
        // views post their work to the UI thread.
        mWebView.addJavascriptInterface(new JavascriptInterfaceDevice(), "device");
        mWebView.addJavascriptInterface(new JavascriptInterfaceApp(), "app");
        mWebView.getSettings().setDomStorageEnabled(true);
        // Remote inspection of page content is switched on only in debuggable builds.
        mWebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // This is a default client. The routing client set further down replaces it.
        mWebView.setWebViewClient(new WebViewClient());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies have to be enabled per WebView from Lollipop on. Without this,
        // cookies set by embedded services are rejected.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        mWebSettings = mWebView.getSettings(); //세부 세팅 등록
        mWebSettings.setSupportMultipleWindows(true);

        mWebSettings.setJavaScriptEnabled(true); // 웹페이지 자바스크립트 허용 여부
        mWebSettings.setSupportMultipleWindows(true); // 새창 띄우기 허용 여부
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 자바스크립트 새창 띄우기(멀티뷰) 허용 여부
        mWebSettings.setLoadWithOverviewMode(true); // 메타태그 허용 여부
        mWebSettings.setUseWideViewPort(true); // 화면 사이즈 맞추기 허용 여부
        mWebSettings.setSupportZoom(false); // 화면 줌 허용 여부
        mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        mWebSettings.setBuiltInZoomControls(true); // 화면 확대 축소 허용 여부
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); // 컨텐츠 사이즈 맞추기
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 브라우저 캐시 허용 여부
        mWebSettings.setDomStorageEnabled(true); // 로컬저장소 허용 여부

        // File URLs may load, but scripts running from a file URL cannot read other files or other
        // origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mWebSettings.setAllowFileAccessFromFileURLs(false);

        mWebSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);

        // Returns false, so every touch still reaches the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Takes focus back whenever the WebView scrolls without having it.
        mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d("CMG", "MainActivity,  onScrollChange:  ");
                if (!v.hasFocus()) v.requestFocus();
            }
        });

        // This override of shouldOverrideUrlLoading exists only from API 24. On older systems the
        // String overload, which is not overridden here, handles navigation, so the routing below
        // does not run there.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onConsoleMessage(ConsoleMessage consoleMessage) { }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();
                Log.i(TAG, "shouldOverrideUrlLoading : " + url);

                // pdf setting
                if (url.startsWith(CHECK_PDF_URL)) {
                    isReadCompletePDF = true;
                    tempURL = url;

                }else{
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // If url is the service's, the PDF viewer's or javascript
                if (url != null && (isServiceUrl(url) || url.startsWith(CHECK_PDF_URL + "/") || url.startsWith("javascript:"))) {
                    Log.d(TAG, "load url #2 : " + url);
                    view.loadUrl(url);
                    return true;
                } else { // If another site or custom scheme url such as Intent, Market, etc, open app
                    Intent intent = null;
                    try {
                        // Any link that is not handled above is parsed as an intent URI. Adding
                        // BROWSABLE and clearing the component and selector limit the target to
                        // activities that accept browsable links, so the URI cannot name a
                        // specific component.
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        Log.d("<INICIS_TEST>", "intent getDataString : " + intent.getDataString());
                    }
                    catch (URISyntaxException ex) {
                        Log.e("<INICIS_TEST>", "URI syntax error : " + url + ":" + ex.getMessage());
                        // Returning false lets the WebView try to load an unparseable URL itself.
                        return false;
                    }

                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        if (url.startsWith("ispmobile://")) {
                            Toast.makeText(mContext, "ISP 어플리케이션이 없습니다.", Toast.LENGTH_LONG).show();
                            return false;
                        }

                        if (url.startsWith("intent")) {
                            try {
                                Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                String packageName = excepIntent.getDataString();
                                excepIntent = new Intent(Intent.ACTION_VIEW);
                                excepIntent.setData(Uri.parse(packageName));
                                startActivity(excepIntent);
                                return true;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                try {
                                    Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    String packageStoreName = excepIntent.getPackage();
                                    excepIntent = new Intent(Intent.ACTION_VIEW);
                                    // Builds a market details URI from the package named in the
                                    // intent URI.
                                    excepIntent.setData(Uri.parse("market://details?id=" + packageStoreName));
                                    startActivity(excepIntent);
                                    return true;

                                } catch (Exception e3) {
                                    e3.printStackTrace();
                                }
                                // Every failure in this chain still returns true, so the WebView
                                // does not try to load the raw intent: URL.
                                return true;
                            }
                        }
                    }
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG,"onLoadResource :" +  url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // pageLoaded is set both here and by the page's own onPageLoaded call, whichever
                // comes first.
                pageLoaded = true;
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Cookies are written to storage at the end of each page, so the login session
                    // survives the process being killed.
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
                if(url.startsWith(CHECK_PDF_URL)){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                Log.d(TAG, "onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a DNS failure on the main document closes the activity. Errors on
                // sub-resources and other error codes are ignored.
                if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP && request.isForMainFrame()) {
                    Toast.makeText(mContext, "인터넷에 연결할 수 없습니다.\n인터넷이 사용가능한 환경인지 확인하십시오.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });

        mWebView.setWebChromeClient(new FullscreenableChromeClient(this));
        // Called with false, processIntent returns a full address, which defaults to MIMEVAN_URL.
        loadUrl = processIntent(getIntent(), false);
        mWebView.loadUrl(loadUrl);
        // Registered last because the listener's callback uses mWebView, which is assigned above.
        setKeyboardVisibilityListener(this);
    }

    /**
     * Starts as an empty string, not null. Until the token arrives, getPushToken and
     * makeDeviceJson report an empty string, and onPageLoaded passes an empty token to the page.
     */
    private String loadedPushToken = "";
    /**
     * rightMenuOpened mirrors the page's menu state as reported through onMenuToggled.
     * onBackPressed uses it to close the menu instead of navigating.
     */
    boolean pageLoaded = false, rightMenuOpened = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Order matters. An open right menu takes the back press first. Next comes WebView history,
     * except on the base or login page, where back leaves the activity even if history exists.
     */
    @Override
    public void onBackPressed() {
        Log.d("CMG", "MainActivity,  onBackPressed:  "+mWebView.canGoBack()+"\n"+mWebView.getUrl());

        if (rightMenuOpened) {
            mWebView.loadUrl("javascript:" +
                "window.closeRightMenu();");
            return;
        }

        if (mWebView.canGoBack()) {
            // Normalises the trailing slash. A base without "/" becomes base + "/login", and
            // ".../login?next=x" also counts as the login page.
            String _url = MIMEVAN_URL;
            if (!_url.endsWith("/")) _url = _url + "/";
            final String loginUrl = _url + "login";

            if (mWebView.getUrl().equals(MIMEVAN_URL) ||
                mWebView.getUrl().equals(loginUrl) ||
                mWebView.getUrl().startsWith(loginUrl + "?")) {
                super.onBackPressed();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (mWebView.getUrl().startsWith(CHECK_PDF_URL)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mWebView.goBack();
            } else {
                mWebView.goBack();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void getDeviceVibration() {
        vibe.vibrate(20);
    }

    /**
     * A camera result delivers mImageCaptureUri. A file-chooser result is parsed into Uris. Any
     * other or cancelled result delivers null, so the page's pending chooser is still answered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // 카메라
            mFilePathCallback.onReceiveValue(new Uri[] {mImageCaptureUri});
        } else if (requestCode == REQUEST_FILE_CHOOSER && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            } else {
                mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
            }
            mFilePathCallback = null;
        } else {
            mFilePathCallback.onReceiveValue(null);
        }
    }

    /**
     * Returns this package's versionName, or null when the package lookup fails.
     */
    public String getVersionInfo(Context context) {
        String versionName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Builds the device description the page reads through device.getDeviceInfo. deviceId is the
     * system ANDROID_ID, and pushToken is whatever loadedPushToken holds at call time.
     */
    public JsonObject makeDeviceJson() {
        JsonObject jsonObject = new JsonObject();
        String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String versionName = getVersionInfo(mContext);
        String model = Build.MODEL;

        jsonObject.addProperty("deviceId", android_id);
        jsonObject.addProperty("appVersion", versionName);
        jsonObject.addProperty("osType", "os_type.android");
        jsonObject.addProperty("platformType", "platform_type.android");
        jsonObject.addProperty("model", model);
        jsonObject.addProperty("pushToken", loadedPushToken);

        return jsonObject;
    }

    /**
     * processIntent(…, true) returns a path, or an empty string when no usable link is present.
     * JSONObject.quote turns the path into a JavaScript string literal, so quotes in it cannot end
     * the openLink call early.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String url = processIntent(intent, true);
        if (url != null && !url.isEmpty()) {
            // the link comes from intent extras, so pass it as a quoted JS string
            mWebView.evaluateJavascript(
                "window.openLink(" + JSONObject.quote(url) + ");", null);
        } else {
            mWebView.loadUrl("javascript:" +
                "console.log('Cannot openLink');");
        }
    }

    private String processIntent(Intent intent, Boolean fromNewIntent) {
        final String purpose = intent.getStringExtra("notificationPurpose");
		String url = MIMEVAN_URL;

		if (fromNewIntent) url = "";

		if (purpose != null) {
			final String click_action = intent.getStringExtra("click_action");
			if (click_action != null) {
				if (fromNewIntent) {
                    if (click_action.startsWith("http")) {
                        final String replaced = click_action
                                .replace("https://", "")
                                .replace("http://", "");
                        final int firstSlash = replaced.indexOf("/");
                        url = firstSlash < 0 ? "/" : replaced.substring(firstSlash);
                    } else {
                        url = click_action;
                    }
				} else {
                    if (!click_action.startsWith("http")) {
                        String tmp = click_action;
                        if (MIMEVAN_URL.endsWith("/") && click_action.startsWith("/"))
                            tmp = click_action.substring(1);
                        url = MIMEVAN_URL + tmp;
                    } else if (isServiceUrl(click_action)) {
                        url = click_action;
                    }
				}
			}

            // The id is confirmed now if the page is ready, and otherwise kept until onPageLoaded.
            final String notificationId = intent.getStringExtra("notificationId");
			if (pageLoaded)
			    confirmNotification(notificationId);
			else
			    pendingConfirmNotificationId = notificationId;
		}

		return url;
    }

    /**
     * Holds only one id. A second notification that arrives before the page loads replaces the
     * first.
     */
    private String pendingConfirmNotificationId = null;

    // the service's own pages, which the WebView keeps and which alone get the page permissions
    boolean isServiceUrl(String url) {
        // This is a plain prefix test, so whether the base ends with "/" decides if sibling paths
        // on the same host match.
        return url.startsWith(MIMEVAN_URL);
    }

    /**
     * Formats a value as a JavaScript argument. null becomes the literal null, and whole numbers
     * are passed bare so the page receives numbers ("42" gives 42, "-7" gives -7). Everything else
     * is quoted as a string, so "a1" gives "a1" in quotes.
     */
    private static String toJsArgument(String value) {
        if (value == null) return "null";
        if (value.matches("-?\\d+")) return value;
        return JSONObject.quote(value);
    }

    /**
     * Can be called from the bridge thread, so the script load is posted to the UI thread.
     * pageLoaded is checked again when the post actually runs.
     */
    private void confirmNotification(final String notificationId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pageLoaded) {
                    mWebView.loadUrl("javascript:" +
                        "window._confirmPushNotification(" + toJsArgument(notificationId) + ");");
                } else {
                    mWebView.loadUrl("javascript:" +
                        "console.log('Cannot confirm');");
                }
            }
        });
    }


    /**
     * Methods the page calls as window.device.
     */
    final class JavascriptInterfaceDevice {
        @JavascriptInterface
        public String getDeviceInfo() {
            return makeDeviceJson().toString();
        }

        /**
         * Missing values default to 50 ms and -1, which is the default amplitude for
         * VibrationEffect. Both strings are parsed as ints, so non-numeric input throws. Before
         * Android O the amplitude is ignored.
         */
        @JavascriptInterface
        public void vibrate(String durationString, String amplitudeString) {
            if (durationString == null || durationString.isEmpty()) durationString = "50";
            if (amplitudeString == null || amplitudeString.isEmpty()) amplitudeString = "-1";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createOneShot(
                        Integer.parseInt(durationString),
                        Integer.parseInt(amplitudeString));
                vibe.vibrate(effect);
            }
            else vibe.vibrate(Integer.parseInt(durationString));
        }

        /**
         * Reports a fixed version string, not getVersionInfo, by calling window.setDeviceVersion.
         * The script load is posted to the WebView because this runs on the bridge thread.
         */
        @JavascriptInterface
        public void getDeviceVersion() {
            System.out.println("[log] versionName = 1.1.4");
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("[log] versionName1 = 1.1.4");
                    mWebView.loadUrl("javascript:" +
                        "window.setDeviceVersion('1.1.4')");
                }
            });
        }
    }

    /**
     * Methods the page calls as window.app. alarmId belongs to this instance and starts at 0 each
     * time the activity is created.
     */
    final class JavascriptInterfaceApp {
        Integer alarmId = 0;

        @JavascriptInterface
        public String getPushToken() {
            return loadedPushToken;
        }

        /**
         * Creates the shared ContextWrapper once. The log line prints the previous value because
         * it runs before the assignment.
         */
        @JavascriptInterface
        public void setCameraDirect(boolean value) {
            if (cw == null) {
                cw = new ContextWrapper(MainActivity.this);
            }
            Log.i(TAG, "SET Camera direct : " + cameraDirect);
            cameraDirect = value;
        }

        @JavascriptInterface
        public void onMenuToggled(String opened) {
            Log.i(TAG, "opened : " + opened);
            // Only the exact string "Y" marks the menu open. Any other value marks it closed.
            rightMenuOpened = opened.equals("Y");
        }

        /**
         * extra must be a JSON object whose values are all strings, because each one is cast to
         * String before becoming an extra. The system chooser uses title as its heading.
         */
        @JavascriptInterface
        public void startActivityWithExtra(String action, String extra, String type, String title) throws JSONException {
            Intent intent = new Intent();
            intent.setAction(action);

            JSONObject jsonObject = new JSONObject(extra);
            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                intent.putExtra(key, (String)jsonObject.get(key));
            }

            intent.setType(type);
            mContext.startActivity(Intent.createChooser(intent, title));
        }

        String authorization = null;
        @JavascriptInterface
        public void setAuthorization(String authorization_) throws JSONException {
            if (authorization_ != null && !authorization_.isEmpty())
                authorization = authorization_;
            else
                authorization = null;

            SQLiteDatabase db = new SqliteHelper(mActivity).getReadableDatabase();
            Cursor cursor = db.query(
                    "authorization",
                    new String[] {"authorization"},
                    null, null,
                    null, null, null);
            boolean insert = (cursor.getCount() <= 0 ? true : false);
            cursor.close();
            db.close();

            db = new SqliteHelper(mActivity).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("authorization", authorization);
            if (insert)
                db.insert("authorization", null, values);
            else
                db.update("authorization", values, null, null);
            db.close();
        }

        /**
         * uris is one string joined with ";". Each piece is URL-decoded before parsing, and the
         * resulting list is stored under the extra name that is passed in.
         */
        @JavascriptInterface
        public void startActivityWithMultipleUrls(String action, String extra, String uris, String type, String title) throws UnsupportedEncodingException {
            Intent intent = new Intent();
            intent.setAction(action);

            ArrayList<Uri> realUris = new ArrayList<Uri>();
            String[] split = uris.split(";");
            for (String uri: split) {
                realUris.add(Uri.parse(URLDecoder.decode(uri, "UTF-8")));
            }
            intent.putParcelableArrayListExtra(extra, realUris);

            intent.setType(type);
            mContext.startActivity(Intent.createChooser(intent, title));
        }

        @JavascriptInterface
        public void openBrowser(String url) throws JSONException {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            mContext.startActivity(i);
        }

        /**
         * Rebuilds each PendingIntent with the same receiver class and request code used when the
         * alarm was set. PendingIntent matching ignores extras, so cancel finds the original
         * alarm. Afterwards the stored id set is removed, so setAlarm can reuse those ids.
         */
        @JavascriptInterface
        public void clearAllAlarms() throws JSONException {
            Log.i(TAG, "clearAllAlarms");
            try {
                AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                Set<String> resetAlarms = prefs.getStringSet("resetAlarms", new HashSet<String>());
                if (resetAlarms != null) {
                    Iterator<String> itor = resetAlarms.iterator();
                    while (itor.hasNext()) {
                        String strId = itor.next();
                        Integer id = Integer.parseInt(strId);

                        Intent cintent = new Intent(mActivity, AlarmReceiver.class);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, id, cintent, PendingIntent.FLAG_UPDATE_CURRENT);
                        manager.cancel(pendingIntent);
                    }
                }

                prefs.edit().remove("resetAlarms").apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setAlarm(String key, String de/*:yyyy/mm/dd*/, String time/*:hh:mm*/, String params) throws JSONException {
            // Skips ids already stored from earlier alarms. With alarmId 0 and stored {"1","2"},
            // the loop stops at 3. Past alarms return early but still use up an id.
            Set<String> storedIds = mActivity.getPreferences(Context.MODE_PRIVATE).getStringSet("resetAlarms", new HashSet<String>());
            do {
                alarmId++;
            } while (storedIds.contains(String.valueOf(alarmId))); // a stored id is an earlier alarm's

            String[] date = de.split("/");
            String[] hmTime = time.split(":");

            Calendar calendar = Calendar.getInstance();
            calendar.set(calendar.YEAR, Integer.parseInt(date[0]));
            // The month arrives 1-based but Calendar counts from 0, so "5" becomes 4. Seconds and
            // milliseconds are zeroed so the alarm fires on the exact minute.
            calendar.set(calendar.MONTH, Integer.parseInt(date[1]) - 1);
            calendar.set(calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
            calendar.set(calendar.HOUR_OF_DAY, Integer.parseInt(hmTime[0]));
            calendar.set(calendar.MINUTE, Integer.parseInt(hmTime[1]));
            calendar.set(calendar.SECOND, 0);
            calendar.set(calendar.MILLISECOND, 0);

            Date nowDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            if (calendar.getTime().getTime() < nowDate.getTime()) {
                Log.i(TAG, "past alarm ignored : " + dateFormat.format(calendar.getTime()));
                return;
            }

            // 알람시간이 되었을때 안드로이드에게 전달해줄 인텐트를 작성한다.(broadcast)
            Log.i(TAG, "set alarm id(" + alarmId + ") de(" + de + ") time(" + time + ") params(" + params + ")");
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(mActivity, AlarmReceiver.class);
            // Every key in params is copied as a string extra, so AlarmReceiver gets them when the
            // alarm fires.
            JSONObject jsonObject = new JSONObject(params);
            JSONArray jsonArray = jsonObject.names();
            for (int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.getString(i);
                intent.putExtra(name, jsonObject.getString(name));
            }

            // 위에서 작성한 intent 를 다른 앱에게 권한을 넘기기 위해 PendingIntent 를 이용한다.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses a wake-up alarm that is allowed to fire even when the device is idle.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            Log.i(TAG, "alarm set : " + dateFormat.format(calendar.getTime()));

            SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
            // Writes a new set rather than changing the one getStringSet returned, because Android
            // does not allow the returned set to be modified.
            Set<String> resAlarms = new HashSet<String>(storedIds);
            resAlarms.add(String.valueOf(alarmId));
            prefs.edit().putStringSet("resetAlarms", resAlarms).apply();
        }

        @JavascriptInterface
        public void clearCache(String imsi) {
            // The argument is ignored. Passing true also deletes cached files on disk.
            mWebView.clearCache(true);
        }

        @JavascriptInterface
        public void call(String phone) throws JSONException {
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.parse("tel:" + phone));
            // Checks CALL_PHONE before dialing. Without the permission the user gets a toast and
            // no call is made.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mContext, "앱에 전화권한이 없습니다. 전화 기능이 없는 단말이거나 전화 권한을 주지 않은 경우 전화가 불가능합니다.", Toast.LENGTH_LONG).show();
                return;
            }
            mContext.startActivity(i);
        }

        @JavascriptInterface
        public void onAllPartsLoaded() throws JSONException {
            // Runs once. The flag is set on the bridge thread, and the splash change is posted to
            // the UI thread.
            if (!isWebLoaded) {
                isWebLoaded = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        trySplashClosing();
                    }
                });
            }
        }

        @JavascriptInterface
        public void onPageLoaded() throws JSONException {
            // Sends any deferred notification confirmation now that the page is ready, then clears
            // it so it is sent only once.
            pageLoaded = true;

            if (pendingConfirmNotificationId != null) {
                confirmNotification(pendingConfirmNotificationId);
                pendingConfirmNotificationId = null;
            }

            // the webview can be loaded after receiving push token, so consider this case
            if (loadedPushToken != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Set Pushtoken #2 : " + loadedPushToken);
                        mWebView.loadUrl("javascript:" +
                            "window._onPushTokenLoaded ? " +
                            "window._onPushTokenLoaded('" + loadedPushToken + "') " +
                            ": (window._loadedPushToken = '" + loadedPushToken + "');");
                    }
                });
            } else {
                Log.i(TAG, "Pushtoken no loaded Pushtoken");
            }
        }
    }
}
