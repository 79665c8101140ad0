package com.prirero.android.helpers;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public final class TimeZoneHelper {
    private TimeZoneHelper() {
    }

    /**
     * Uses the event doc time zone when the manifest has a time zone configuration, otherwise the config doc one.
     *
     * @return null if no event time zone configured
     */
    public static DateTimeZone getEventTimeZone() {
        // Assumes an active event with manifest, event doc and config doc; any of them being null
        // throws NullPointerException.
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();

        // The event doc zone is used only when the manifest has a time zone configuration and the
        // event doc zone is set; otherwise the config doc zone is used, which may be null.
        return (activeEvent.getManifest().getTimezoneConfiguration() != null && activeEvent.getEventDoc().getEventTimeZone() != null)
                ? activeEvent.getEventDoc().getEventTimeZone() : activeEvent.getConfigDoc().getEventTimeZone();
    }

    /**
     * Get current event time zone offset
     * if event time zone is null, then get device time zone offset
     */
    public static long getEventTimeZoneOffset() {
        DateTimeZone tz = getEventTimeZone();
        // Falls back to the device zone when no event zone is configured. Offsets are in
        // milliseconds, e.g. 3600000 for UTC+1.
        return tz != null ? tz.getOffset(System.currentTimeMillis()) : getDeviceTimeZoneOffset();
    }

    /**
     * @param time either past, present or future unix time to define time zone offset
     */
    public static long getEventTimeZoneOffset(long time) {
        DateTimeZone tz = getEventTimeZone();
        // Offset at the given instant, so daylight saving rules in force at that time apply.
        return tz != null ? tz.getOffset(time) : getDeviceTimeZoneOffset(time);
    }

    public static DateTimeZone getDeviceTimeZone() {
        // Maps the JVM default zone to Joda by ID; an ID unknown to Joda makes forID throw.
        String id = TimeZone.getDefault().getID();
        return DateTimeZone.forID(id);
    }

    /**
     * Get current device time zone offset
     */
    public static long getDeviceTimeZoneOffset() {
        return getDeviceTimeZoneOffset(System.currentTimeMillis());
    }

    public static long getDeviceTimeZoneOffset(long time) {
        return getDeviceTimeZone().getOffset(time);
    }

    public static boolean hasEventTimeZone() {
        return getEventTimeZone() != null;
    }
}
