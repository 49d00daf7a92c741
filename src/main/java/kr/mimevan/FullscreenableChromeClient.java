/*
 * Extends the WebView chrome client of its host activity with full-screen custom views, camera or
 * file picking, popup windows and web permission requests. When the page shows a custom view, the
 * view goes into a black FullscreenHolder laid over the window's decor view, and the window
 * switches to full screen and landscape. onHideCustomView undoes those steps and restores the
 * orientation stashed at entry. The file chooser and permission handlers cast the host to
 * MainActivity, so the host must be one; the chooser stores the page callback in MainActivity and
 * starts a capture or picker with MainActivity's request codes.
 */
package kr.mimevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 메인  WebChromeClient 기능들을 제작하기 위해 생성한 클래스이다.
 * 하단의 FullscreenHolder클래스로 전체화면 보기를 처리한다.
 */
public class FullscreenableChromeClient extends WebChromeClient {

    private static final String TAG = FullscreenableChromeClient.class.getSimpleName();

    private View mCustomView;
    private FrameLayout mFullscreenContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private int mOriginalOrientation;
    private Activity mActivity = null;
    private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);	// layout params for the holder
    /**
     * Static, so every instance shares it; setFullscreen compares against it to skip orientation
     * requests that would change nothing.
     */
    public static int currentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;    // the current screen orientation.

    public FullscreenableChromeClient(Activity activity)
    {
        super();
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
    //////////////////	hide the contentview to add holder and FullScreen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){

            // Only one custom view at a time: a second request is refused at once by telling its
            // callback the view is already hidden.
            if (mCustomView != null) {	        // if a custom view already running, then direct quit
                callback.onCustomViewHidden();
                return;
            }

			// 1. Stash the current state
            mOriginalOrientation = mActivity.getRequestedOrientation();

			// 2. Stash the custom view callback
            mCustomViewCallback = callback;

            // The decor view is the window's root FrameLayout. Adding the holder there with
            // MATCH_PARENT params covers the whole activity, not just the WebView.
            FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();	// get the decorView to which Holder
            mFullscreenContainer = new FullscreenHolder(mActivity);  // mFullscreenContainer by custom holder as a container to full screen view
            mFullscreenContainer.addView(
                    view, COVER_SCREEN_PARAMS);
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

            // 3. output the custom view
            mCustomView = view;
            setFullscreen(true);
        }
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback){
        // The orientation requested by the page is ignored, because setFullscreen always picks
        // landscape.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        ////////////////// hide the currently displayed custom view
        if (mCustomView == null)
        {
            // Nothing is being shown, so there is no holder to remove and no callback to notify.
            return;
        }

		/// output the main page.
        setFullscreen(false);
        FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();	// get the decorView. Due to the life-cycle, obtain at here.
        decor.removeView(mFullscreenContainer);	// decor remove the holder. use the decor
        mFullscreenContainer = null;
        mCustomView = null;
        // Tells WebView the custom view is gone, which closes the exchange opened in
        // onShowCustomView.
        mCustomViewCallback.onCustomViewHidden();
        // mOriginalOrientation was saved before setFullscreen(true) changed it, so this replaces
        // the portrait request that setFullscreen(false) has just made.
        mActivity.setRequestedOrientation(mOriginalOrientation);	// restore the original orientation
    }

    /**
     * Sets or clears FLAG_FULLSCREEN and switches the requested orientation: landscape when
     * enabled, portrait when disabled. For example, entering from PORTRAIT requests LANDSCAPE and
     * records it, and leaving requests PORTRAIT again. The disabling call runs before mCustomView
     * is cleared, so the view's system UI is also reset to visible.
     */
    private void setFullscreen(boolean enabled) {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // Changes to the params take effect only once they are passed back through setAttributes.
        window.setAttributes(winParams);

        if (enabled) {		// change the requested screen orientation
            if(currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                // set landscape change
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                currentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            if(currentScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                currentScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

    }

    /**
     * Returning true tells WebView that the app will answer filePathCallback. The stored callback
     * must be invoked later, with null on cancel, or the page cannot open another chooser.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        ((MainActivity) mActivity).mFilePathCallback = filePathCallback;
        Log.i(TAG, "Camera direct : " + ((MainActivity.cameraDirect) ? "true" : "false"));
        if(MainActivity.cameraDirect) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The timestamp gives each capture a new file name inside the files directory of
            // MainActivity.cw.
            String path = "tmp_" +  String.valueOf(System.currentTimeMillis()) + ".jpg";

            MainActivity.mImageCaptureUri = FileProvider.getUriForFile(mActivity, "kr.mimevan.stg.fileprovider", new File(MainActivity.cw.getFilesDir(), path));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.mImageCaptureUri);
            // The camera writes the image to mImageCaptureUri instead of returning it. That is why
            // the URI is kept in a static MainActivity field where it can be read after the result
            // comes back.
            mActivity.startActivityForResult(intent, MainActivity.REQUEST_CAMERA);

        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, MainActivity.REQUEST_FILE_CHOOSER);
        }

        return true;
    }

    // Web 팝업창 생성을 위한  부분
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup gets a new WebView added as a child of the opener. Handing it back through the
        // WebViewTransport and sending resultMsg lets WebView load the new window into it.
        WebView newWebView = new WebView(mActivity);
        view.addView(newWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Grants every requested resource when MainActivity.isServiceUrl accepts the origin
            // and denies the request otherwise. Below Lollipop the request is left unanswered.
            if (((MainActivity) mActivity).isServiceUrl(request.getOrigin().toString()))
                request.grant(request.getResources());
            else
                request.deny();
        }
    }

    ////////////////// this holder be added to content view to display full screen.
    private static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.black));		// set the holder background color
        }
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Touches the custom view does not handle stop here instead of reaching the views
            // underneath the holder.
            return true;	// consume touch events
        }
    }

}
