/*
 * Builds each template's value map from a static store of global mappings. Every new RenderValues
 * starts with a fresh copy from globalMappings, then puts the caller's values over it.
 * addGlobalMappings and addGlobalMapping fill the store, while setActivatedPerson and the
 * extension method rebuild one person map shared by two keys. clearGlobalMappings empties all of
 * it, so addGlobalMappings must run again before templates see event values.
 */
package com.prirero.android.utils;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TimeZoneHelper;
import com.prirero.android.models.PrireRoEvent;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values a Mustache template is rendered with: the app's global mappings (activated person,
 * settings, ip address, local server and event database urls, the todevicets lambda...) plus the
 * values of the row, document or context at hand, which win over the global ones.
 */
public class RenderValues extends HashMap<String, Object> {

    private static final long serialVersionUID = -3482913467127450372L;

    private static final String TAG = RenderValues.class.getSimpleName();

    /**
     * The activated person document under both names templates use for it; its "_ext" member
     * holds the activated person extensions.
     */
    private static final String ACTIVATED_PERSON = "activatedperson";
    private static final String ACTIVATED_PERSON_SHORT = "actpax";
    private static final String EXTENSIONS = "_ext";

    /**
     * A synchronized map because mappings are added from several threads; copying it still needs
     * its lock.
     */
    private static final Map<String, Object> sGlobalMappings = Collections.synchronizedMap(new HashMap<String, Object>());

    private static final Map<String, Object> sActivatedPersonExtensions = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Guarded by the class lock of the synchronized static methods.
     */
    private static Map<String, Object> sActivatedPerson;

    /**
     * {{#todevicets}}1500000000{{/todevicets}} shifts a unix time in seconds by the difference
     * between the event and device time zones at that instant, so a device clock shows the event's
     * local time. Text that is not a number is written unchanged.
     */
    private static final Mustache.Lambda TO_DEVICE_TS = new Mustache.Lambda() {
        @Override
        public void execute(Template.Fragment fragment, Writer out) throws IOException {
            // The section's text is rendered and then trimmed, so surrounding whitespace is
            // dropped even when the text is written back.
            String text = fragment.execute().trim();
            long seconds;
            try {
                seconds = Long.parseLong(text);
            } catch (NumberFormatException e) {
                out.write(text);
                return;
            }
            long millis = seconds * 1000;
            // Both offsets are taken at the given instant, so daylight saving is accounted for. An
            // event offset of 3600000 ms with a device offset of 0 turns 1500000000 into
            // 1500003600.
            long offsetMillis = TimeZoneHelper.getEventTimeZoneOffset(millis) - TimeZoneHelper.getDeviceTimeZoneOffset(millis);
            // Integer division drops any part of a second from the offset.
            out.write(String.valueOf(seconds + offsetMillis / 1000));
        }
    };

    public RenderValues() {
        super(globalMappings());
    }

    public RenderValues(Map<String, ?> values) {
        this();
        if (values != null) {
            // Added after the global copy, so for equal keys the caller's value wins.
            putAll(values);
        }
    }

    /**
     * A copy of the global mappings, with the ones every template may use whether or not an event
     * is active (the local server url, the todevicets lambda).
     */
    public static Map<String, Object> globalMappings() {
        Map<String, Object> mappings;
        synchronized (sGlobalMappings) {
            // Iterating a synchronized map must hold its lock, or a concurrent put can throw
            // during the copy.
            mappings = new HashMap<String, Object>(sGlobalMappings);
        }
        // Put after the copy, so these two always win over a stored global with the same key.
        mappings.put("todevicets", TO_DEVICE_TS);
        if (PrireRoApplication.getInstance() != null && PrireRoApplication.getInstance().getDeviceServer() != null) {
            mappings.put("couchbase_url", PrireRoApi.getLocalDeviceServerUrl());
        }
        return mappings;
    }

    public static void addGlobalMapping(String key, Object value) {
        sGlobalMappings.put(key, value);
    }

    /**
     * Sets the mappings of the active event: its id, its local database name and url, and the
     * device's ip address, udid and app version. The activated person is set through
     * setActivatedPerson.
     */
    public static void addGlobalMappings() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        addGlobalMapping("ip_address", NetworkHelper.getIpAddress());
        addGlobalMapping("udid", AndroidUDID.getUdid());
        addGlobalMapping("app_version", app.getAppVersion());

        PrireRoEvent activeEvent = app.getActiveEvent();
        // Without an active event the event keys are left untouched, so values from an earlier
        // event stay until clearGlobalMappings.
        if (activeEvent != null) {
            addGlobalMapping("eid", activeEvent.getEventId());
            addGlobalMapping("event_database_name", PrireRoApi.getEventLocalDatabaseName(activeEvent));
            addGlobalMapping("event_database_url", PrireRoApi.getEventLocalDatabaseUrl(activeEvent));
        }
        PrireRoLog.v(TAG, "Global mappings set: " + sGlobalMappings.keySet());
    }

    /**
     * Forgets every global mapping, the activated person and its extensions; used when the active
     * event changes.
     */
    public static synchronized void clearGlobalMappings() {
        sGlobalMappings.clear();
        sActivatedPersonExtensions.clear();
        sActivatedPerson = null;
    }

    public static synchronized void setActivatedPerson(Map<String, Object> activatedPerson) {
        sActivatedPerson = activatedPerson;
        updateActivatedPersonMapping();
    }

    /**
     * Stores one activated person extension, available to templates as
     * {{activatedperson._ext.name}}.
     */
    public static synchronized void addActivatedPersonExtensionMapping(String extensionName, Object value) {
        sActivatedPersonExtensions.put(extensionName, value);
        updateActivatedPersonMapping();
    }

    private static void updateActivatedPersonMapping() {
        // A new map is built each time, so a RenderValues built earlier keeps the old person and
        // later ones see the update.
        Map<String, Object> person = new HashMap<String, Object>();
        if (sActivatedPerson != null) {
            person.putAll(sActivatedPerson);
        }
        synchronized (sActivatedPersonExtensions) {
            // Put after the person's own fields, so it replaces any "_ext" the person document
            // has.
            person.put(EXTENSIONS, new HashMap<String, Object>(sActivatedPersonExtensions));
        }
        // Both names point to the same map object.
        addGlobalMapping(ACTIVATED_PERSON, person);
        addGlobalMapping(ACTIVATED_PERSON_SHORT, person);
    }
}
