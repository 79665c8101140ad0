/*
 * Receives cloud push events and turns them into in-app actions. On a SERVICE_NOT_AVAILABLE error
 * it schedules a retry through AlarmManager with a growing delay. On a message it flushes personal
 * replication, runs each event template from the "events" extra as a broadcast function target,
 * and then reads the JSON "payload" extra. When the payload's event id matches the active event,
 * it may flush all replications and fetch notification contents in the background, displaying one
 * notification per fetched result. Registration and unregistration store or clear the token and
 * then update the device status document.
 */
package com.prirero.android.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMBaseIntentService;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CloudMessagingService extends GCMBaseIntentService {
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Shared across service instances; it scales RETRY_TIMEOUT for each successive
     * unavailable-service retry.
     */
    protected static int mRetryMultiplier = 1;
    protected static final ServiceManager mSmgr = ServiceManager.getInstance();
    protected static final long RETRY_TIMEOUT = TimeUnit.SECONDS.toMillis(60);

    protected static final String TAG = CloudMessagingService.class.getSimpleName();
    /**
     * A random long rendered as a binary string, attached to every retry intent.
     */
    protected static final String TOKEN = Long.toBinaryString(new SecureRandom().nextLong());

    public static final String CLOUD_MESSAGING_SENDER = "YOUR_GCM_SENDER_ID";

    public CloudMessagingService() {
        super(CLOUD_MESSAGING_SENDER);
    }

    @Override
    protected void onError(Context ctx, String error) {
        if (error != null && error.equals("SERVICE_NOT_AVAILABLE")) {
            PrireRoLog.v(TAG, "Received service not available error, retrying");
            // The delay is 60 s times the multiplier, so consecutive retries wait 60 s, 120 s, 240
            // s and so on.
            long nextAttempt = SystemClock.elapsedRealtime() + (mRetryMultiplier * RETRY_TIMEOUT);

            Intent retryIntent = new Intent("com.google.android.gcm.intent.RETRY");
            retryIntent.setClass(ctx, CloudMessagingService.class);
            retryIntent.putExtra("token", TOKEN);
            PendingIntent retryPendingIntent = PendingIntent.getService(ctx, 0, retryIntent, 0);

            ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);

            // The multiplier doubles while it is at most 300 and is otherwise set to 300.
            mRetryMultiplier = (mRetryMultiplier <= 300) ? mRetryMultiplier * 2 : 300;
        } else {
            PrireRoLog.e(TAG, "Received error message: " + error);
        }
    }

    @Override
    protected void onMessage(final Context ctx, final Intent intent) {
        PrireRoLog.v(TAG, "Received a new message");
        // Only flush the personal replication while the service manager isn't sleeping
        ServiceManager serviceManager = ServiceManager.getInstance();

        if (!serviceManager.isSleeping()) {
            serviceManager.flushReplication(ReplStreamType.PERSONAL);
        }

        // Read from intent payload
        final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        final String eventString = intent.getStringExtra("events");
        final List<String> eventArray = new ArrayList<String>();

        if (eventString != null) {
            try {
                // The extra is tried as a JSON array first; if parsing fails, the whole string
                // becomes a single event. For example, ["a","b"] runs two events, while plain a
                // runs one.
                eventArray.addAll(mapper.readValue(eventString, List.class));
            } catch (Exception e) {
                if (eventString != null) {
                    eventArray.add(eventString);
                }
            }
        }

        // Events run before the payload and its event-id check, so they execute even for pushes
        // from other events.
        for (String event : eventArray) {
            runEvent(event, ctx);
        }

        final String notificationString = intent.getStringExtra("notification");

        try {
            String payloadString = intent.getStringExtra("payload");
            Map<String, Object> payload = mapper.readValue(payloadString, Map.class);

            // Any parse failure, missing payload or non-String value from here on ends in the
            // outer catch, which only logs it.
            final boolean flush = Boolean.parseBoolean((String) payload.get("flushrepl"));
            final String type = (String) payload.get("type");
            final String eid = (String) payload.get("eid");

            if(mApp.getActiveEvent() == null){
                // Falls back to the last event in the me document when the app has no active event
                // yet, so the id comparison below has something to compare against.
                mApp.setActiveEvent(MeDocument.getMeDocument().getLastEvent());
            }

            // Sanity check: Don't run flush or url gets on push messages from other events
            if (eid == null || !eid.equalsIgnoreCase(mApp.getActiveEvent().getEventId())) {
                return;
            }

            // Flush the replication service
            if (flush) {
                mSmgr.flushReplications();
            }

            if (type != null && type.equalsIgnoreCase("urls")) {
                String id = (String) payload.get("pnid");

                new NotificationFetcher() {
                    @Override
                    protected void onSuccess(List<Map<String, Object>> results) {
                        // The notification extra is parsed afresh for each result, so results
                        // don't share one map. The translated title is set first and then
                        // overridden if the fetched map has its own title.
                        for (Map<String, Object> map : results) {
                            try {
                                if (notificationString != null) {
                                    try {
                                        Map<String, Object> info = mapper.readValue(notificationString, Map.class);
                                        info.put("title", TrHelper.getInstance().find("notifications.new_message.title"));
                                        info.putAll(map);

                                        Notification notification = NotificationService.createNotification(info, CloudMessagingService.this);
                                        NotificationService.displayNotification(notification, CloudMessagingService.this);
                                    } catch (Exception e) {
                                        PrireRoLog.e(TAG, "Unable to create notification", e);
                                    }
                                }
                            } catch (Exception e) {
                                PrireRoLog.w(TAG, "Unable to execute urls from notification", e);
                            }
                        }
                    }
                }.execute(id);
            }
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to read payload data! ::: " + intent.getSerializableExtra("payload"), e);
        }
    }

    /**
     * The event string is rendered as a Mustache template with a fresh RenderValues and broadcast
     * as the target to run. A failure is logged and the remaining events still run.
     */
    protected void runEvent(String event, Context ctx) {
        RenderValues rm = new RenderValues();

        try {
            Intent intent = new Intent("com.prirero.android.EXECUTE_PRIRERO_FUNCTION");
            intent.putExtra("target", MustacheHelper.execute(event, rm));
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to execute target!", e);
        }
    }

    @Override
    protected void onRegistered(Context ctx, String token) {
        PrireRoLog.v(TAG, "New token registered");
        PrireRoApplication.getInstance().setGCMRegistrationToken(token);

        // Update device doc
        DeviceStatus.updateDeviceStatusDocument();
    }

    @Override
    protected void onUnregistered(Context ctx, String token) {
        PrireRoLog.v(TAG, "Unregistered from service");
        PrireRoApplication.getInstance().setGCMRegistrationToken(null);

        // Update device doc
        DeviceStatus.updateDeviceStatusDocument();
    }

    /**
     * Fetches each id's notification JSON over HTTP in the background. Failed ids are logged and
     * left out, so the result list can be shorter than the id list; subclasses handle the list in
     * onSuccess.
     */
    public abstract class NotificationFetcher extends AsyncTask<String, Void, List<Map<String, Object>>> {
        @Override
        protected List<Map<String, Object>> doInBackground(String... ids) throws Exception {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

            for (String id : ids) {
                try {
                    RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getNotificationUrl(id), null);
                    Response response = remoteUrlLoader.get();
                    InputStream responseStream = response.body().byteStream();

                    Map<String, Object> result = mapper.readValue(responseStream, Map.class);
                    results.add(result);
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Failed to get response for PN id: " + id, e);
                }
            }

            return results;
        }

        @Override
        abstract protected void onSuccess(List<Map<String, Object>> results);
    }
}
