/*
 * Tests the permission gate that opens the app. PermissionCheckActivity asks for the GATE
 * permissions, or shows a rationale dialog first, and then either starts MainActivity and finishes
 * or only finishes. Permissions are granted through Robolectric's shadows, or answered by calling
 * onRequestPermissionsResult directly with chosen results. Dialogs are answered through
 * clickLatestDialog. The first test follows the launch one step further into MainActivity to check
 * its page, its WebView settings and its system UI flags.
 */
package kr.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckActivityTest {
    /**
     * The permissions the gate asks for. The result arrays below use the same order, so each
     * result lines up with its permission.
     */
    private static final String[] GATE = {
            Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA
    };
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    /** The app's start: the launcher opens the gate, which goes on into the service's page. */
    @Test
    public void launchWithPermissionsOpensMainActivityOnTheServicePage() {
        // With everything granted up front, setup alone leads on to MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GATE);
        PermissionCheckActivity gate = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();

        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // Starts MainActivity with the very intent the gate sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://stg.app.mimevan.kr/", shadowOf(webView).getLastLoadedUrl());
        // Mixed content runs in compatibility mode, and file URLs may reach neither other files
        // nor web content.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // Only these two flags are masked out, so the check holds whatever other flags are set, as
        // long as navigation is hidden in sticky immersive mode.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, main.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void answersOpenMainActivityWhenAllButCallPhoneAreGrantedAndCloseOnARefusal() {
        PermissionCheckActivity gate = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // No rationale is due, so the gate requests all the permissions at once.
        assertEquals(GATE.length, shadowOf(gate).getLastRequestedPermission().requestedPermissions.length);
        // With request code 1, refusing only CALL_PHONE still opens MainActivity, because the call
        // bridge checks that permission again when it is used.
        gate.onRequestPermissionsResult(1, GATE, new int[] {DENIED, GRANTED, GRANTED, GRANTED, GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        PermissionCheckActivity refused = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // Refusing any other permission, here CAMERA in the last place, finishes the gate.
        refused.onRequestPermissionsResult(1, GATE, new int[] {GRANTED, GRANTED, GRANTED, GRANTED, DENIED});
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity().getComponent()); // the request, not MainActivity
    }

    @Test
    public void rationaleDialogAsksAgainOnSettingsAndClosesOnCancel() {
        // Makes a rationale due for CALL_PHONE, so the gate shows a dialog before it asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);

        PermissionCheckActivity gate = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // Nothing is requested until the dialog is answered.
        assertNull(shadowOf(gate).getLastRequestedPermission());
        // The positive button makes the gate ask for the permissions and keeps it open.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE, "설정");
        assertNotNull(shadowOf(gate).getLastRequestedPermission());
        assertFalse(gate.isFinishing());

        PermissionCheckActivity cancelled = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
        // The negative button finishes the gate without asking.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE, "취소");
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getLastRequestedPermission());
    }

    /**
     * Checks that the latest dialog is showing and that the button has the expected label before
     * clicking it, then drains the looper so the click's effects have run.
     */
    private static void clickLatestDialog(int which, String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(word, ((AlertDialog) dialog).getButton(which).getText().toString());
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
