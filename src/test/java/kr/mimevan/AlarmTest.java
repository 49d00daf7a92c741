/*
 * Exercises the alarm path under Robolectric: the page's "app" bridge schedules wake-up alarms
 * through the system AlarmManager, AlarmReceiver turns a fired alarm into a notification, and
 * AlarmActivity shows it and leads back into the app. Each test builds a fresh MainActivity
 * through appBridge. It reads what was scheduled or posted from Robolectric's shadows of the
 * system services, and checks that the extras carry over from one stage to the next. Alarms set
 * from different MainActivity instances all land in the one list read through the alarmManager
 * field.
 */
package kr.mimevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The application context, so the services fetched from it are the ones every MainActivity in
     * the test also reaches.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    /**
     * Starts a MainActivity through create, start and resume, and returns the bridge object it
     * registered on its WebView. Each call makes a new activity, which is how the restart test
     * gets a second instance.
     */
    static MainActivity.JavascriptInterfaceApp appBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return BridgeTest.appBridgeOf(activity.findViewById(R.id.webView));
    }

    @Test
    public void setAlarmSchedulesFutureAlarmsWithTheirParamsAndIgnoresPastOnes() throws Exception {
        MainActivity.JavascriptInterfaceApp app = appBridge();
        // The fourth argument is a JSON object whose fields become string extras of the broadcast,
        // so the numeric notificationId 7 comes back below as the string "7".
        app.setAlarm("morning", "2099/01/02", "08:30", "{\"title\":\"약\",\"notificationId\":7}");
        app.setAlarm("evening", "2099/01/02", "20:05", "{\"title\":\"저녁\"}");
        // This date is already past, so no alarm is scheduled for it, which is why only two alarms
        // are expected.
        app.setAlarm("past", "2001/01/02", "08:30", "{\"title\":\"old\"}");

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // clear() zeroes seconds and milliseconds, so the expected trigger is exactly 08:30:00.000
        // local time on 2 January 2099.
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(2099, Calendar.JANUARY, 2, 8, 30);
        // The test expects the morning alarm at index 0 and the evening one at index 1.
        ScheduledAlarm morning = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, morning.getType());
        assertEquals(at.getTimeInMillis(), morning.getTriggerAtMs());
        // The saved intent of the alarm's PendingIntent is the broadcast the alarm will send, and
        // it must name AlarmReceiver explicitly.
        Intent broadcast = shadowOf(morning.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("약", broadcast.getStringExtra("title"));
        assertEquals("7", broadcast.getStringExtra("notificationId"));
        // Reuses the cleared calendar and changes only hour and minute, so the evening alarm must
        // fall at 20:05:00.000 on the same day.
        at.set(Calendar.HOUR_OF_DAY, 20);
        at.set(Calendar.MINUTE, 5);
        assertEquals(at.getTimeInMillis(), alarms.get(1).getTriggerAtMs());
    }

    @Test
    public void clearAllAlarmsCancelsWhatWasSetAlsoAfterARestart() throws Exception {
        MainActivity.JavascriptInterfaceApp app = appBridge();
        app.setAlarm("morning", "2099/01/02", "08:30", "{\"title\":\"a\"}");
        app.setAlarm("evening", "2099/01/02", "20:30", "{\"title\":\"b\"}");
        MainActivity.JavascriptInterfaceApp restarted = appBridge(); // a new MainActivity, as after a restart
        restarted.setAlarm("night", "2099/01/02", "22:30", "{\"title\":\"c\"}");
        // Two activities share one AlarmManager, so the count covers the alarms of both instances.
        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        restarted.clearAllAlarms();
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

        appBridge().setAlarm("morning", "2099/01/03", "08:30", "{\"title\":\"d\"}"); // the cleared ids are taken again
        PendingIntent again = shadowOf(alarmManager).getNextScheduledAlarm().operation;
        // Request code 1 shows that alarm numbering starts again at 1 once everything is cleared,
        // instead of going on after the three ids used before.
        assertEquals(1, shadowOf(again).getRequestCode());
        assertEquals("d", shadowOf(again).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void receiverPostsTheAlarmNotificationOnItsChannelOpeningAlarmActivity() {
        // The extras mirror what setAlarm copies from its JSON. Title and contents become the
        // notification text, info is passed on to the alarm screen, notificationId picks the
        // notification's id and channelId its channel.
        Intent ring = new Intent(context, AlarmReceiver.class)
                .putExtra("title", "리셋").putExtra("contents", "복용하세요").putExtra("info", "i")
                .putExtra("notificationId", "5").putExtra("channelId", "pills");
        // Calls onReceive directly instead of firing the alarm, so the notification is posted
        // before the next line runs.
        new AlarmReceiver().onReceive(context, ring);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by id 5, which is parsed from the "notificationId" string extra.
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("pills", notification.getChannelId());
        assertEquals("리셋", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("복용하세요", notification.extras.getString(Notification.EXTRA_TEXT));
        // The same PendingIntent serves both for tapping the notification and as the full-screen
        // intent, so either one opens AlarmActivity.
        assertEquals(notification.contentIntent, notification.fullScreenIntent);
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("복용하세요", screen.getStringExtra("contents"));
        assertEquals("i", screen.getStringExtra("info"));

        // An intent with no extras falls back to defaults: notification id 0, the "default"
        // channel, and fixed title, text and info strings.
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        Notification plain = shadowOf(manager).getNotification(0);
        assertEquals("default", plain.getChannelId());
        assertEquals("리셋알람", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("리셋 복용 시간입니다.", plain.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("리셋", shadowOf(plain.fullScreenIntent).getSavedIntent().getStringExtra("info"));
    }

    @Test
    public void alarmScreenShowsTheAlarmClosesAndOpensTheApp() {
        // The alarm screen reads its title and contents from the extras of the intent that started
        // it.
        Intent intent = new Intent(context, AlarmActivity.class).putExtra("title", "리셋알람").putExtra("contents", "시간입니다");
        AlarmActivity closed = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        assertEquals("리셋알람", ((TextView) closed.findViewById(R.id.alarmTitle)).getText().toString());
        assertEquals("시간입니다", ((TextView) closed.findViewById(R.id.alarmContents)).getText().toString());
        // Clicking close must finish the alarm screen.
        closed.findViewById(R.id.closeAlarm).performClick();
        assertTrue(closed.isFinishing());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a default notification with id 0 first, so the checks below can show that the
        // execute button removes it.
        new AlarmReceiver().onReceive(context, new Intent());
        AlarmActivity executed = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        executed.findViewById(R.id.executeUmap).performClick();
        // Runs the main looper so the work posted by the click is done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // No notification remains, and the next activity started is PermissionCheckActivity, where
        // the app begins, not MainActivity directly.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(PermissionCheckActivity.class.getName(),
                shadowOf(executed).getNextStartedActivity().getComponent().getClassName());
    }
}
