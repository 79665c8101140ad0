package com.prirero.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.prirero.android.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config's local notification is scheduled when the event loads; when its alarm fires with
 * the app in the background it is shown, and its tap opens its nav once the event is loaded; a
 * tap with the app in front opens it too.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesNotificationTest extends ServicesEventBase {

    @Test
    public void aScheduledNotificationFiresAndItsTapOpensItsNav() {
        AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull("the config's local notification is scheduled", alarm);
        assertEquals(2000000000L * 1000, alarm.triggerAtTime);

        // The app goes to the background; at the alarm's time the system starts the service with
        // the scheduled intent.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(mActivity);
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(mActivity);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, fired).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // A second one within the same second is shown beside it.
        Robolectric.buildService(NotificationService.class, fired).create().startCommand(0, 2);
        assertEquals(2, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Venue", shadowOf(notification).getContentTitle().toString());

        // The tap starts the activity with the notification's links, which run once the event is
        // loaded again.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("notification", tap.getAction());
        PrireRoActivity reopened = Robolectric.buildActivity(PrireRoActivity.class, new Intent(tap)).setup().get();
        assertNotNull(AppDriver.fragmentStack(reopened).toString(), AppDriver.waitForFragment(reopened, "nav_venue", 60000));

        // Back on home with the app in front, a tap pauses the activity and hands it a new intent.
        reopened.onBackPressed();
        AppDriver.runFor(1000);
        assertNull(reopened.getFragmentManager().findFragmentByTag("nav_venue"));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(reopened);
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(reopened, new Intent(tap));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(reopened);
        assertNotNull(AppDriver.fragmentStack(reopened).toString(), AppDriver.waitForFragment(reopened, "nav_venue", 10000));

        // Without an active event, a bound client's reload does nothing.
        PrireRoApplication.getInstance().setActiveEvent(null);
        ((NotificationService.NotificationServiceBinder) Robolectric.setupService(NotificationService.class).onBind(null)).reloadLocalNotifications();
    }
}
