/*
 * Jackson-mapped device status document recording app build, battery, memory, disk, network and
 * locale details for the active event. updateDeviceStatusDocument gathers these in a SimpleTask
 * and creates the document in the event's device database. The annotations give no names, so field
 * names double as JSON keys. Two helpers turn Android battery codes into the short strings stored
 * in charge_state and plugged_state.
 */
package com.prirero.android.models;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ExternalStorageHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DeviceStatus extends PrireRoDocument {
    private static final long serialVersionUID = -5548696579494224177L;

    protected static final String TAG = DeviceStatus.class.getSimpleName();

    @JsonProperty
    String activated_pid;

    @JsonProperty
    String android_gcm_token;

    @JsonProperty
    String app_bundle;

    @JsonProperty
    String app_build_date;

    @JsonProperty
    String app_build_commit;

    @JsonProperty
    String app_theme;

    @JsonProperty
    String app_version;

    @JsonProperty
    double battery = 0.0;

    @JsonProperty
    String charge_state;

    @JsonProperty
    String currentnodeinstance;

    @JsonProperty
    String device;

    @JsonProperty
    String device_id;

    @JsonProperty
    String device_serial;

    /**
     * Fixed default; updateDeviceStatusDocument never changes it.
     */
    @JsonProperty
    String device_type = "POD";

    @JsonProperty
    String eid;

    @JsonProperty
    String event_uuid;

    @JsonProperty
    long free_disk;

    @JsonProperty
    long free_mem;

    @JsonProperty
    public String ip_address;

    @JsonProperty
    public String platform;

    @JsonProperty
    String platform_version;

    @JsonProperty
    String plugged_state;

    @JsonProperty
    public String system_language;

    @JsonProperty
    public String system_locale;

    /**
     * Whole seconds since the epoch, derived from the millisecond clock.
     */
    @JsonProperty
    long timestamp;

    @JsonProperty
    String wifi_bssid;

    @JsonProperty
    String wifi_ssid;

    @JsonProperty
    String wifi_mac_address;

    /**
     * Boxed so it can stay null when location permission was never requested.
     */
    @JsonProperty
    Boolean beacons_permission_granted;

    /**
     * Type tag written with every document; never reassigned here.
     */
    @JsonProperty
    String fp_type = "device_status";

    /**
     * Returns without scheduling work when there is no active event. The event is captured now, so
     * the task reads from and writes to that event even if another becomes active before it runs.
     * Each call hands a fresh DeviceStatus to create.
     */
    public static void updateDeviceStatusDocument() {
        final PrireRoApplication app = PrireRoApplication.getInstance();

        // do NOT update DeviceStatus document if there is no active event
        final PrireRoEvent activeEvent = app.getActiveEvent();
        if (activeEvent == null) {
            return;
        }

        new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException {
                // availMem is in bytes, taken from the system's current memory snapshot.
                ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);

                double battery = app.getBatteryLevel();

                DeviceStatus status = new DeviceStatus();
                // Person id, node url, event id and activation uuid all come from the captured
                // event.
                status.activated_pid = activeEvent.getPersonId();
                status.app_bundle = app.getPackageName();
                status.app_build_commit = app.getAppCommit();
                status.app_build_date = app.getAppBuildDate();
                status.app_theme = app.getAppBranding();
                status.app_version = app.getAppVersion();
                status.android_gcm_token = app.getGCMRegistrationToken();
                // Keeps two decimals: 0.8567 becomes round(85.67) = 86, then 0.86.
                status.battery = Math.round(battery * 100.0) / 100.0;
                status.charge_state = stringifyBatteryStatus(app.getBatteryStatus());
                status.currentnodeinstance = activeEvent.getNodeUrl();
                status.device = DeviceHelper.getDeviceModelName();
                status.device_id = AndroidUDID.getUdid();
                status.device_serial = Build.SERIAL;
                status.eid = activeEvent.getEventId();
                status.free_mem = mi.availMem;
                status.free_disk = ExternalStorageHelper.getFreeMemory();
                status.ip_address = NetworkHelper.getIpAddress();
                status.platform = "Android";
                // Stores the API level number as text, not a release name.
                status.platform_version = String.valueOf(Build.VERSION.SDK_INT);
                status.plugged_state = stringifyBatteryPlugged(app.getBatteryPlugged());
                status.system_language = Locale.getDefault().getLanguage();
                status.system_locale = Locale.getDefault().toString();
                // The conversion truncates: 1999 ms gives 1 s.
                status.timestamp = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
                status.wifi_ssid = NetworkHelper.getWifiSsid();

                // MAC-style addresses are stored without colons
                status.wifi_bssid = Strings.nullToEmpty(NetworkHelper.getWifiBsid()).replace(":", "");
                // nullToEmpty turns a missing address into "" so replace never sees null; "ab:cd"
                // is stored as "abcd".
                status.wifi_mac_address = Strings.nullToEmpty(NetworkHelper.getWifiMacAddress()).replace(":", "");

                status.event_uuid = activeEvent.getActivationUuid();

                // Reads false when the preference was never written, leaving
                // beacons_permission_granted null.
                boolean locationPermissionRequested = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("location_permission_requested", false);
                if (locationPermissionRequested) {
                    status.beacons_permission_granted = AppHelper.hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                }


                // The target database comes from the captured event.
                PrireRoDatabase db = activeEvent.getDeviceDatabase();
                db.create(status);
            }

            // Any failure in doInBackground, including the create, ends here and is only logged.
            @Override
            protected void onError(Throwable e) {
                PrireRoLog.w(DeviceStatus.TAG, "Failed to update device status", e);
            }
        }.execute();
    }

    /**
     * BATTERY_STATUS_UNKNOWN and any unlisted code map to "unknown".
     */
    private static String stringifyBatteryStatus(int batteryStatus) {
        String state;
        switch (batteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                state = "charging";
                break;

            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                state = "discharging";
                break;

            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                state = "notcharging";
                break;

            case BatteryManager.BATTERY_STATUS_FULL:
                state = "full";
                break;

            default:
                state = "unknown";
                break;
        }
        return state;
    }

    /**
     * Only AC and USB are named; 0 and any other source, such as BATTERY_PLUGGED_WIRELESS, report
     * "unplugged".
     */
    private static String stringifyBatteryPlugged(int batteryPlugged) {
        String state;
        switch (batteryPlugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                state = "ac";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                state = "usb";
                break;

            default:
                state = "unplugged";
                break;
        }
        return state;
    }
}
