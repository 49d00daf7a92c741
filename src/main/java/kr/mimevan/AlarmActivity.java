/*
 * Shows an alarm screen whose title and body come from the "title" and "contents" extras of the
 * intent that started it, as filled in by AlarmReceiver. One button just closes the screen. The
 * other clears the app's notifications and opens PermissionCheckActivity, which checks permissions
 * before going on to MainActivity.
 */
package kr.mimevan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlarmActivity extends AppCompatActivity
{
    /**
     * Kept so the anonymous click listener can pass the activity as the intent's context, because
     * inside the listener this refers to the listener.
     */
    Activity activity = this;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Button closeAlarm = (Button)findViewById(R.id.closeAlarm);
        closeAlarm.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        Button executeUmap = (Button)findViewById(R.id.executeUmap);
        executeUmap.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app is showing, not only the one that
                // opened this screen.
                notificationManager.cancelAll();
                Intent intent = new Intent(activity, PermissionCheckActivity.class);
                startActivity(intent);
            }
        });


        Intent intent = getIntent();
        TextView titleTextView = (TextView) findViewById(R.id.alarmTitle);
        titleTextView.setText(intent.getStringExtra("title"));

        TextView contentsTextView = (TextView) findViewById(R.id.alarmContents);
        contentsTextView.setText(intent.getStringExtra("contents"));
    }


}
