/*
 * Turns notification maps into shown notifications or alarms that deliver them later. A map
 * arrives either in a start intent, unpacked by onStartCommand, or through the local binder, and
 * processNotification sorts it: a "cancelled" map is dropped, a "processed" one is built and shown
 * at once, and one with a future notify_date is handed to scheduleNotification. That method marks
 * the map "processed" and sets an alarm whose PendingIntent starts this service again with the
 * same map, so the second pass shows it. A static counter, mirrored in preferences, numbers the
 * alarms so cancelAllNotifications can later walk back over every request code it issued.
 */
package com.prirero.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/*
 * Displays local notifications right away or schedules them with the alarm manager.
 */
public class NotificationService extends Service {

    /**
     * Key of the serialized notification map inside the bundle stored under INTENT_BUNDLE_KEY.
     */
    public static final String BUNDLE_NOTIFICATION_KEY = "notification_params";

    public static final String INTENT_BUNDLE_KEY = "params";

    /**
     * Application singleton, read here only for the active event.
     */
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final String TAG = NotificationService.class.getSimpleName();

    /**
     * Preference key, in the preferences file named by TAG, that holds lastScheduledMessageId.
     */
    private static final String LAST_SCHEDULED_MESSAGE_ID = "last_scheduled_message_id";

    /**
     * The request id of the last scheduled message. It is also kept in the service's preferences
     * under LAST_SCHEDULED_MESSAGE_ID, so that a new process still cancels the last one's alarms.
     */
    private static int lastScheduledMessageId = 0;

    protected final NotificationServiceBinder mLocalBinder = new NotificationServiceBinder();

    /**
     * Assigned in onCreate; scheduling and cancelling both depend on it.
     */
    protected AlarmManager mAlarmManager;

    @Override
    public void onCreate() {
        super.onCreate();

        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Restoring the counter lets cancelAllNotifications reach alarms set by an earlier process
        // of the app.
        lastScheduledMessageId = getSharedPreferences(TAG, 0).getInt(LAST_SCHEDULED_MESSAGE_ID, 0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) intent.getBundleExtra(NotificationService.INTENT_BUNDLE_KEY).getSerializable(BUNDLE_NOTIFICATION_KEY);
            processNotification(params);
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process notification to display", e);
        }
        // Result sticky => Run this service.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    protected void cancelAllNotifications() {
        // Request codes run from 1 up to the counter. With a counter of 3, the alarms for 3, 2 and
        // 1 are cancelled and 0 is stored. The intent carries no extras, but PendingIntent
        // matching ignores extras, so it still finds each scheduled one.
        while (lastScheduledMessageId > 0) {
            Intent intent = new Intent(this, NotificationService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, lastScheduledMessageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, 0, pendingIntent);
            mAlarmManager.cancel(pendingIntent);
            lastScheduledMessageId--;
        }
        getSharedPreferences(TAG, 0).edit().putInt(LAST_SCHEDULED_MESSAGE_ID, lastScheduledMessageId).apply();
    }

    protected Notification createNotification(Map<String, Object> params) {
        return createNotification(params, this);
    }

    /**
     * Returns null when the app is in the foreground on KitKat or later, because the urls are run
     * directly instead; displayNotification skips a null notification.
     */
    protected static Notification createNotification(Map<String, Object> params, Context context) {
        // Check if app is running. If it is, we run the actions and don't create notification, else we create notification and attach actions to it.
        Notification notification = null;
        if (PrireRoActivity.mIsAppForeground && DeviceHelper.isKitKat()) {
            try {
                List<String> urls = CouchTyper.toList(params.get("urls"));
                for (String url : urls) {
                    runEvent(url, context);
                }
            }
            catch (Exception e) {
                PrireRoLog.w(TAG, "Unable to execute urls from notification", e);
            }
        }
        else {
            RenderValues renderValues = new RenderValues();
            String appName = context.getString(R.string.app_name);
            // "subtitle" wins over "text"; if both are absent the body becomes the empty string.
            String text = (String) (params.get("subtitle") != null ? params.get("subtitle") : params.get("text"));
            // The title falls back to the app name, and both strings are rendered as templates
            // against fresh RenderValues.
            String title = MustacheHelper.execute(params.get("title") != null ? (String) params.get("title") : appName, renderValues);
            String subtitle = text != null ? MustacheHelper.execute(text, renderValues) : "";

            Intent notificationIntent = new Intent(context, PrireRoActivity.class);
            notificationIntent.setAction("notification");
            // The urls can be a map, whose values become the list, or anything else, which is cast
            // to ArrayList. A null value passes through as a null extra.
            if (params.get("urls") instanceof Map) {
                Map urls = (HashMap) params.get("urls");
                notificationIntent.putStringArrayListExtra("notification_urls", new ArrayList(Arrays.asList(urls.values().toArray())));
            }
            else { // assume its a list
                notificationIntent.putStringArrayListExtra("notification_urls", (ArrayList) params.get("urls"));
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A random request code together with FLAG_CANCEL_CURRENT gives each notification its
            // own PendingIntent. It is not overwritten with another notification's url extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, new Random().nextInt(Integer.MAX_VALUE), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.android_notification_icon_prirero)
                    .setTicker(subtitle)
                    .setStyle(new Notification.BigTextStyle().bigText(subtitle))
                    .setWhen(System.currentTimeMillis());

            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Sound, vibration and lights are switched on by the mere presence of a key, whatever
            // its value, even false.
            if (params.get("sound") != null) {
                builder.setSound(defaultSound);
            }
            if (params.get("vibrate") != null) {
                // The pattern alternates wait and buzz: 200 ms pause, 200 ms on, 200 ms pause, 200
                // ms on.
                builder.setVibrate(new long[] {200, 200, 200, 200});
            }
            if (params.get("led") != null) {
                // White light, 200 ms on and 200 ms off.
                builder.setLights(Color.parseColor("#FFFFFF"), 200, 200);
            }

            notification = builder.build();
        }
        return notification;
    }

    protected void displayNotification(int notificationId, Notification notification) {
        displayNotification(notificationId, notification, this);
    }

    protected void displayNotification(Notification notification) {
        displayNotification(notification, this);
    }

    protected static void displayNotification(Notification notification, Context ctx) {
        displayNotification(null, notification, ctx);
    }

    /**
     * Reusing an explicit id replaces the notification already shown under it.
     */
    protected static void displayNotification(Integer notificationId, Notification notification, Context ctx) {
        if (notification != null) {
            if (notificationId == null) {
                // Without an explicit id, a random one keeps each notification beside those
                // already shown.
                notificationId = new Random().nextInt(Integer.MAX_VALUE);
            }
            PrireRoLog.v(TAG, "Displaying new notification");
            NotificationManager nmgr = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
            nmgr.notify(notificationId, notification);
        }
    }

    protected void processNotification(Map<String, Object> info) {
        try {
            String status = (String) info.get("status");

            // don't display cancelled
            if (status == null || !status.equalsIgnoreCase("cancelled")) {
                // notify_date is in seconds, so the current time is converted to match. With a
                // current time of 1000 s, a notify_date of 1060 is scheduled and 990 is skipped.
                final long currentTs = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // A notify_date stored as anything but Integer throws ClassCastException, which
                // the outer catch logs.
                final Integer notificationSeconds = (Integer) info.get("notify_date");

                // A "processed" map is shown immediately whatever its notify_date says.
                final boolean processed = (status != null && status.equalsIgnoreCase("processed"));

                // status == processed ? display now.
                if (processed) {
                    displayNotification(createNotification(info));
                }
                else if (notificationSeconds != null && notificationSeconds > currentTs) {
                    // not processed of yet ? schedule!
                    scheduleNotification(info);
                }
                // not now and not in the future ? Ignore! :)
                else {
                    PrireRoLog.w(TAG, "Notification expired or no information available, skipping ... " + info);
                }
            }
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to process notification! Error given: " + e.getMessage(), e);
        }
    }

    protected void scheduleNotification(Map<String, Object> params) {
        // Converts seconds to the wall-clock milliseconds that RTC_WAKEUP expects. The cast
        // assumes processNotification already found notify_date present.
        long notificationTs = TimeUnit.SECONDS.toMillis((Integer) params.get("notify_date"));

        // Marking the map processed means that when the alarm restarts the service,
        // processNotification displays it instead of scheduling it again.
        params.put("status", "processed");
        // process title...
        PrireRoEvent event = mApp.getActiveEvent();
        params.put("eid", event != null ? event.getEventId() : "");
        if (params != null && params.get("title") != null) {
            // The title is rendered now, against current values, so the later pass renders text
            // that is already filled in.
            params.put("title", MustacheHelper.execute((String) params.get("title"), new RenderValues()));
        }

        Bundle bundle = new Bundle();
        // The map must be Serializable for the alarm's intent to carry it.
        bundle.putSerializable(BUNDLE_NOTIFICATION_KEY, (Serializable) params);

        Intent intent = new Intent(this, NotificationService.class);
        intent.putExtra(INTENT_BUNDLE_KEY, bundle);
        // Incrementing before use starts request codes at 1, which matches the cancel loop's stop
        // at zero. The counter is persisted before the alarm is set.
        lastScheduledMessageId++;
        getSharedPreferences(TAG, 0).edit().putInt(LAST_SCHEDULED_MESSAGE_ID, lastScheduledMessageId).apply();

        // Distinct request codes keep each alarm separate. With a shared code, FLAG_UPDATE_CURRENT
        // would replace the earlier alarm's extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, lastScheduledMessageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, notificationTs, pendingIntent);
    }

    /**
     * Renders the url as a template and broadcasts it locally as "target". A failure is logged for
     * that url alone, so createNotification goes on with the remaining urls.
     */
    protected static void runEvent(String event, Context ctx) {
        RenderValues renderValues = new RenderValues();
        try {
            String target = MustacheHelper.execute(event, renderValues);
            Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
            intent.putExtra("target", target);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        }
        catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target!", e);
        }
    }

    /**
     * Gives bound clients in the same process direct calls into this service instance.
     */
    public class NotificationServiceBinder extends Binder {
        public void displayNotification(int notificationId,Map<String, Object> info) {
            NotificationService.this.displayNotification(notificationId,NotificationService.this.createNotification(info));
        }
        public void displayNotification(Map<String, Object> info) {
            NotificationService.this.displayNotification(NotificationService.this.createNotification(info));
        }

        /**
         * Does nothing when cfg is null or local notifications are disabled; otherwise results
         * arrive later through the consumer callback.
         */
        public void reloadLocalNotifications(ConfigDocument cfg) {
            if (cfg != null && cfg.isLocalNotificationsEnabled()) {
                cfg.getLocalNotificationsSourceLoader().loadSource(new SourceConsumer() {
                    @Override
                    public void onSourceLoaded(List<Map<String, Object>> rawNotifications) {
                        // limit the number of notifications on Samsung devices
                        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                            // The 400 cap counts top-level entries, before any nested lists are
                            // expanded, so more than 400 notifications can still be scheduled.
                            if (rawNotifications.size() > 400) {
                                rawNotifications = rawNotifications.subList(0, 400);
                            }
                        }
                        // Cancelling first keeps alarms from an earlier load from firing next to
                        // the freshly scheduled set.
                        cancelAllNotifications();
                        processNotifications(rawNotifications);
                    }
                });
            }
        }

        public void reloadLocalNotifications() {
            // Without an active event there is no config document, and nothing is reloaded.
            PrireRoEvent event = mApp.getActiveEvent();
            reloadLocalNotifications(event != null ? event.getConfigDoc() : null);
        }

        /**
         * Each entry either holds a list of notifications under the local-notification type key or
         * is a single notification itself. Each resulting map goes through the same status and
         * date checks.
         */
        public void processNotifications(List<Map<String, Object>> rawNotifications) {
            // for each raw notification
            for (Map<String, Object> rawNotification : rawNotifications) {
                String localNotificationKey = PrireRoApi.FpType.LocalNotification.fpType;
                // if notification contains multiple notifications, process those.
                if (rawNotification.containsKey(localNotificationKey)) {
                    Object localNotifications = rawNotification.get(localNotificationKey);
                    List<Map<String, Object>> notifications = CouchTyper.toList(localNotifications);
                    for (Map<String, Object> notification : notifications) {
                        processNotification(notification);
                    }
                }
                // else contains a single notification, process that.
                else {
                    processNotification(rawNotification);
                }
            }

        }

        public void processNotification(Map<String, Object> notification) {
            NotificationService.this.processNotification(notification);
        }
    }
}
