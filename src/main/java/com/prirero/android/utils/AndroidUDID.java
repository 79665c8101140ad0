/*
 * Returns one device identifier per process, preferring ANDROID_ID and otherwise a random UUID
 * kept in private preferences so it survives restarts.
 */
package com.prirero.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.prirero.android.PrireRoApplication;

import java.util.UUID;

/**
 * A stable identifier of this device: ANDROID_ID when the device has a usable one, otherwise a
 * random UUID made on first use and kept in the app's preferences.
 */
public final class AndroidUDID {

    private static final String PREFS_NAME = "android_udid";
    private static final String PREF_UDID = "udid";

    /**
     * The ANDROID_ID that many devices of one early Android release share.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private static String sUdid;

    private AndroidUDID() {
    }

    /**
     * Synchronized so that concurrent first calls make at most one UUID; the result is then cached
     * in sUdid for the rest of the process.
     */
    public static synchronized String getUdid() {
        if (sUdid == null) {
            Context context = PrireRoApplication.getInstance().getApplicationContext();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null, empty or known shared ANDROID_ID is not unique, so the stored UUID is used
            // instead.
            if (androidId != null && !androidId.isEmpty() && !SHARED_ANDROID_ID.equals(androidId)) {
                sUdid = androidId;
            } else {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                sUdid = prefs.getString(PREF_UDID, null);
                if (sUdid == null) {
                    sUdid = UUID.randomUUID().toString();
                    // apply writes in the background, while the cached value is already returned.
                    prefs.edit().putString(PREF_UDID, sUdid).apply();
                }
            }
        }
        return sUdid;
    }
}
