/*
 * A gate screen in front of MainActivity. It first hides the navigation bar. Before Android M it
 * moves on at once; otherwise it checks a fixed list of runtime permissions. If a missing
 * permission needs a rationale, a dialog either re-requests the whole list or closes the screen;
 * otherwise any missing permissions are requested and the result callback decides. gotoNext starts
 * MainActivity and finishes this task's activities.
 */
package kr.mimevan;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PermissionCheckActivity extends Activity {
    private static final String TAG = "PermissionCheckActivity";
    /**
     * The whole array goes into every request, so results come back for all five entries,
     * including ones already granted.
     */
    private static String[] CHECK_PERMISSIONS = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA
    };
    /**
     * The same request code is used on both request paths, and onRequestPermissionsResult does not
     * check it.
     */
    private static int PERMISSION_CHECK_ID = 1;
    private final int MULTIPLE_PERMISSIONS = 1001;

    private long pressedTime = 0;
    private void hideNavigationBar(){

        int uiFlag = this.getWindow().getDecorView().getSystemUiVisibility();
        // If OR-ing the flag leaves the value unchanged, the sticky immersive bit was already set;
        // the result is only logged.
        boolean isImmersiveModeEnabled = ((uiFlag | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiFlag);
        // XOR flips each bit, setting it when it was clear and clearing it when it was set.
        uiFlag = uiFlag ^ View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiFlag = uiFlag ^ View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        Log.d("CMG", "MainActivity,  hideNavigationBar:  isImmersiveModeEnabled="+isImmersiveModeEnabled);
        this.getWindow().getDecorView().setSystemUiVisibility(uiFlag);

    }


    public static MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        Log.i(TAG, "TIME TRACKING : PermissionCheckActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_layout);

        Log.d("CMG", "Date Check , onCreate:  date="+ new Date(System.currentTimeMillis()) + ",, currentTime=" + System.currentTimeMillis());

        hideNavigationBar();

        Log.d("CMG", "PermissionCheckActivity,  onCreate:  L75  "+android.os.Build.VERSION.SDK_INT);

        // Before Android M, permissions are granted at install time, so there is nothing to ask
        // for.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gotoNext();
        } else {
            checkPermissions();
        }

    }


    private void checkPermissions()
    {

        List<String> permList = new ArrayList<String>();

        for(String permission : CHECK_PERMISSIONS) {
            Log.d("CMG", "PermissionCheckActivity,  checkPermissions:  "+ContextCompat.checkSelfPermission(this,permission));
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // This is true only after an earlier denial where the user did not choose not to
                // be asked again. The first such permission ends the loop and hands the flow to
                // the dialog.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setMessage(R.string.dialog_permission_rational);
                    dlg.setPositiveButton("설정", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PermissionCheckActivity.this, CHECK_PERMISSIONS, PERMISSION_CHECK_ID);
                        }
                    });
                    dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    AlertDialog permitListDiaglog = dlg.create();
                    permitListDiaglog.show();
                    Log.d("CMG", "PermissionCheckActivity,  checkPermissions:  ");
                    // Later permissions in the list are not examined here, because the dialog's
                    // positive button requests the full list anyway.
                    return;
                } else {
                    permList.add(permission);
                }
            }
        }

        Log.d("CMG", "PermissionCheckActivity,  checkPermissions: permList.size()  = "+permList.size());
        // permList only shows whether anything is missing; the request itself covers the whole
        // array.
        if(permList.size() > 0) {
            ActivityCompat.requestPermissions(this, CHECK_PERMISSIONS, PERMISSION_CHECK_ID);
        } else {
            gotoNext();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        Log.d("CMG", "PermissionCheckActivity,  onRequestPermissionsResult  requestCode : " + requestCode + " grantResults.length=" + grantResults.length);
        boolean allGranted = true;
        Log.d("CMG", "PermissionCheckActivity,  onRequestPermissionsResult allGranted : " + allGranted);

        // An empty result, such as from an interrupted request, neither moves on nor finishes, so
        // this screen stays open.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; ++i) {
                Log.d("CMG", "PermissionCheckActivity,  onRequestPermissionsResult  grantResults["+i+"] :  "+grantResults[i]);
                // A denied CALL_PHONE is tolerated. For example, results of [denied, granted,
                // granted, granted, granted] in CHECK_PERMISSIONS order still count as all
                // granted.
                if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                    continue;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }

            }
            Log.d("CMG", "PermissionCheckActivity,  onRequestPermissionsResult: allGranted "+allGranted);
            if(allGranted) {
                gotoNext();
            } else {
                finish();
            }
        }
    }

    private void gotoNext()
    {

        Intent intent = new Intent(PermissionCheckActivity.this, MainActivity.class);

        Log.i(TAG, "TIME TRACKING : PermissionCheckActivity.gotoNext");

        startActivity(intent);

        // Finishing the task's activities, including an AlarmActivity that opened this screen,
        // means Back from MainActivity does not return here.
        finishAffinity();

        Log.d("CMG", "Date Check ,  gotoNext : date="+ new Date(System.currentTimeMillis()) + ",, currentTime=" + System.currentTimeMillis());

    }

}
