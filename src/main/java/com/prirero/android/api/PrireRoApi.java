/*
 * Derives URLs and database names for an event's node API, its node databases and the local device
 * databases, and produces the local device database password. Many builders start from
 * getNodeApiEventUrlInner and then append an endpoint path. That helper takes either a
 * PrireRoEvent with its node API URL or a bare node URL with an event id. Local database names
 * hang off a key from the cached MeDocument, while upstream and node names use the event id. The
 * password is generated once, kept in shared preferences and rearranged on each read.
 */
package com.prirero.android.api;

import android.content.SharedPreferences;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.util.UUID;

public final class PrireRoApi {

    /**
     * Read once when the class loads, so the application instance must already exist by then.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = PrireRoApi.class.getSimpleName();

    private PrireRoApi() {}

    public enum FpType {
        FlushWebViewPool("flushwebviewspool"),
        LocalNotification("local_notification"),
        NavDocument("nav"),
        Person("person"),
        PersonPhoto("person_photo"),
        Unknown("");

        public String fpType;

        /**
         * Linear match on the wire string; null or any unmatched value yields Unknown instead of
         * throwing.
         */
        public static FpType fromString(String fpType) {
            for (FpType type : FpType.values()) {
                if (type.fpType.equals(fpType)) {
                    return type;
                }
            }
            return Unknown;
        }

        FpType(String fpType) {
            this.fpType = fpType;
        }
    }

    public static String getActivateOnNodeByFullCodeUrl(String nodeUrl, String eventId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/activation").toString();
    }

    public static String getCouchMigratorApiUrl() {
        return "http://couchdb-migrator.eventnet.example/api/v1/couchdb/extract-all-docs";
    }

    public static String getDeviceDatabaseNameUpstream(PrireRoEvent event) {
        return event == null ? null : "dbdev-evinq-" + event.getEventId();
    }

    /**
     * The first call creates a random UUID and stores it hex-encoded under key s in the boot
     * preferences. Every call then decodes the stored value and returns its dash groups reordered.
     * Any exception is logged and yields null.
     */
    public static String getDeviceDatabasePassword() {
        SharedPreferences prefs = mApp.getSharedPreferences("boot", 0);
        String keyStr = prefs.getString("s", null);
        try {
            String uuid;
            if (keyStr == null) {
                String ustr = UUID.randomUUID().toString();
                byte[] unicodedBytes = new String(ustr.getBytes(), "UTF-8").getBytes();
                StringBuilder sbBuffer = new StringBuilder();
                for (byte unicodedByte : unicodedBytes){
                    sbBuffer.append(String.format("%02x", unicodedByte & 0xff));
                }
                uuid = sbBuffer.toString();
                // commit writes synchronously, so a following call reads this same value rather
                // than generating another.
                prefs.edit().putString("s", uuid).commit();
            } else {
                uuid = keyStr;
            }

            // Each pair of hex digits becomes one byte, so a 36-character UUID stored as 72 digits
            // decodes back to 36 bytes; for example, the pair 2d gives 45, the dash.
            final int len = uuid.length();
            byte[] bytes = new byte[len / 2];
            final String[] buffer = new String[2];
            int j = 0;
            for (int i = 0; i < len; i++) {
                keyStr = uuid.substring(i, i + 1);
                if (i % 2 == 0) {
                    buffer[0] = keyStr;
                } else {
                    buffer[1] = keyStr;
                    bytes[j] = Byte.parseByte(buffer[0] + buffer[1], 16);
                    j++;
                }
            }

            keyStr = new String(bytes, "UTF-8");
            final String[] chunks = keyStr.split("-");

            // Turns a UUID shaped g0-g1-g2-g3-g4 into g2-g4-g1-g3-g0; fewer than five groups
            // throws and lands in the catch.
            keyStr = chunks[2] + "-" + chunks[4] + "-" + chunks[1] + "-" + chunks[3] + "-" + chunks[0];
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to locate device database password!");
            keyStr = null;
        }
        return keyStr;
    }

    public static String getDocsToReplicateUrl(PrireRoEvent event) {
        // This event overload throws NullPointerException on a null event, since the inner builder
        // returns null and append is then called on it.
        return getNodeApiEventUrlInner(event).append("/repl/expected/").append(event.getPersonId()).toString();
    }

    public static String getDocsToReplicateUrl(String nodeUrl, String eventId, String personId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/repl/expected/").append(personId).toString();
    }

    public static String getEventLocalDatabaseKey(PrireRoEvent event) {
        return MeDocument.getCachedMeDocument().getEventLocalDatabaseKey(event);
    }

    public static String getEventLocalDatabaseName(PrireRoEvent event) {
        return getEventLocalDatabaseName(getEventLocalDatabaseKey(event));
    }

    public static String getEventSettingsDatabaseName(PrireRoEvent event) {
        return getEventLocalDatabaseName(event) + "-filters";
    }

    public static String getLocalDeviceServerUrl() {
        PrireRoServer deviceServer = mApp.getDeviceServer();
        return "http://" + deviceServer.getHost() + ":" + deviceServer.getPort();
    }

    public static String getEventLocalDatabaseUrl(PrireRoEvent event) {
        // getLocalDeviceServerUrl ends at the port with no trailing slash, hence the separator
        // added here.
        return getLocalDeviceServerUrl() + "/" + getEventLocalDatabaseName(event);
    }

    public static String getEventLocalDatabaseName(String dbKey) {
        return "dbdev-ev-" + dbKey;
    }

    public static String getIncomingDatabaseName(PrireRoEvent event) {
        return event == null
                ? null
                : event.isRcouchSyncEnabled()
                ? event.getNodeUrl() + "/_db/" + "dbnode-evinq-" + event.getEventId()
                : event.getNodeUrl() + "/" + "dbnode-evinq-" + event.getEventId();
    }

    public static String getNodeApiEventUrl(PrireRoEvent event) {
        final StringBuilder eventUrl = getNodeApiEventUrlInner(event);

        return eventUrl == null ? null : eventUrl.toString();
    }

    public static String getNodeApiEventUrl(String nodeUrl, String eventId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).toString();
    }

    private static StringBuilder getNodeApiEventUrlInner(PrireRoEvent event) {
        // Appends eid/ directly to the node API URL, so that URL is expected to end with a slash,
        // unlike the string overload below.
        return event == null ? null : new StringBuilder().append(event.getNodeApiUrl()).append("eid/").append(event.getEventId());
    }

    private static StringBuilder getNodeApiEventUrlInner(String nodeUrl, String eventId) {
        return nodeUrl != null && eventId != null ? (new StringBuilder(nodeUrl)).append("/api/v1/eid/").append(eventId) : null;
    }

    public static String getNodeDatabaseUrl(PrireRoEvent event) {
        return event == null
                ? null
                : event.isRcouchSyncEnabled()
                ? event.getNodeUrl() + "/_db/" + "dbnode-ev-" + event.getEventId()
                : event.getNodeUrl() + "/" + "dbnode-ev-" + event.getEventId();
    }

    public static String getNodeVersionUrl(PrireRoEvent event) {
        return event.getNodeApiUrl() + "nodeidentity";
    }

    public static String getNotificationUrl(String id) {
        // Uses the application's active event rather than a parameter, so one must exist whenever
        // id is non-null.
        return id == null ? null
                : getNodeApiEventUrlInner(mApp.getActiveEvent())
                .append("/push_notifications/").append(id).toString();
    }

    public static String getOthersMeetingScheduleUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/appointment/busyslots").toString();
    }

    public static String getQuestionsUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/tagcloud/cloudentry").toString();
    }

    public static String getValidateNodeWithAppManifestUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/manifest").toString();
    }

    public static String getValidateNodeWithAppManifestUrl(String nodeUrl, String eventId) {
        return getNodeApiEventUrlInner(nodeUrl, eventId).append("/manifest").toString();
    }

    public static String getVotingUrl(PrireRoEvent event) {
        return getNodeApiEventUrlInner(event).append("/voting/votingballot").toString();
    }
}
