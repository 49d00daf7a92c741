/*
 * Turns a received broadcast into a notification. Each field comes from a string extra of the
 * intent and falls back to a fixed default when that extra is absent: title, contents, info,
 * notification id and channel settings. The same texts are copied into an intent for
 * AlarmActivity, and that intent is wrapped in one PendingIntent used both as the tap action and
 * as the full-screen intent. The NotificationManager is looked up once and kept in a field that
 * createNotificationChannel also reads, so it must be set before that call.
 */
package kr.mimevan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {

    private String TAG = getClass().getSimpleName();
    /**
     * Cached across calls on the same receiver instance. If the system service lookup gives null,
     * no channel is created and nothing is posted.
     */
    private NotificationManager notificationManager = null;
    /**
     * 수신한 intent의 값으로 notification을 실행한다.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Received intent");

        if(notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        String defaultChannelId = "default";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, defaultChannelId);

        Intent push_intent = new Intent(context, AlarmActivity.class);


        String title = (intent.getStringExtra("title") != null) ? intent.getStringExtra("title") : "리셋알람";
        String contents = (intent.getStringExtra("contents") != null) ? intent.getStringExtra("contents") : "리셋 복용 시간입니다.";
        String info = (intent.getStringExtra("info") != null) ? intent.getStringExtra("info") : "리셋";

        push_intent.putExtra("title", title);
        push_intent.putExtra("contents", contents);
        push_intent.putExtra("info", info);

        // Defaults to 0, so alarms without a "notificationId" extra share one id and replace each
        // other. A non-numeric string makes parseInt throw NumberFormatException out of onReceive.
        Integer notificationId = 0;

        if (intent.getStringExtra("notificationId") != null)
        {
            notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
        }

        // The request code is the notification id, and FLAG_UPDATE_CURRENT overwrites the extras
        // of an existing PendingIntent with the same code. For example, two alarms both using id 0
        // end with a tap that opens the newer title and contents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, push_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = (intent.getStringExtra("channelId") != null) ? intent.getStringExtra("channelId") : defaultChannelId;
        String channelName = (intent.getStringExtra("channelName") != null) ? intent.getStringExtra("channelName") : "U-map";
        String channelDescription = (intent.getStringExtra("channelDescription") != null) ? intent.getStringExtra("channelDescription") : "U-map default alarm channel";

        builder = createNotificationChannel(builder, channelId, channelName, channelDescription);

        builder.setChannelId(channelId)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(contents)
                .setContentInfo(info)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setFullScreenIntent(pendingIntent,true)
                .setContentIntent(pendingIntent);


        if(notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * On Android O and later, registers a high-importance channel under the given id, name and
     * description before the builder uses that id. On every version it sets a small icon and
     * returns the same builder for chaining.
     */
    private NotificationCompat.Builder createNotificationChannel(NotificationCompat.Builder builder, String id, String name, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            builder.setSmallIcon(R.drawable.launcher_icon);

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);

            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

        } else {

            builder.setSmallIcon(R.mipmap.ic_launcher);

        }
        return builder;
    }
}
