/*
 * Holds the state of one event activation for a person: ids, node address, keys, event
 * description, manifest, and runtime-only links such as databases and documents. Jackson maps only
 * the fields tagged JsonProperty, because auto-detection is switched off for getters, setters and
 * fields; untagged fields never reach JSON. Several getters return a fresh empty object in place
 * of null without storing it, so changes made to that object are lost. setActivatedPerson and
 * setEventDoc reach beyond their own field: the first merges person data, rebuilds the pax name,
 * stores this event in the cached me document and updates crash-reporting text, and the second
 * copies the description and calls TrHelper. Nested types model the pax name, the description map,
 * time status, manifest entries and bootstrap settings.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * With every detection kind set to NONE, a new field reaches JSON only if it is tagged
 * JsonProperty.
 */
@JsonAutoDetect(
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.NONE
)
public class PrireRoEvent extends PrireRoDocument {
    private static final long serialVersionUID = 703213544719977930L;

    protected static final String TAG = PrireRoEvent.class.getSimpleName();

    static final int epochStart = 0;

    /**
     * Epoch instant zero stands for a start or end time the description lacks; both date getters
     * return this one shared instance, so callers can test for it with equals.
     */
    public static final DateTime UNKNOWN_DATE_TIME = new DateTime(epochStart);

    @JsonProperty("bootstrap_config") protected BootstrapConfig mBootstrapConfig;

    /**
     * Stays true when the JSON has no initial_load_completed key, since Jackson assigns only the
     * properties it finds.
     */
    @JsonProperty("initial_load_completed") boolean mInitialLoadCompleted = true; // default initial load to completed

    public Boolean getInitialLoadCompleted() {
        return mInitialLoadCompleted;
    }

    /**
     * The argument is unboxed into a primitive, so passing null throws NullPointerException.
     */
    @JsonIgnore public void setInitialLoadCompleted(final Boolean initialLoadCompleted) {
        mInitialLoadCompleted = initialLoadCompleted;
    }

    @JsonProperty("pax_name") protected PaxName paxName;

    /**
     * Left null when the JSON omits it; getDbEncrypted passes that null through, unlike
     * BootstrapConfig.getDbEncryption, which turns null into false.
     */
    @JsonProperty("db_encryption") protected Boolean dbEncrypted;

    /**
     * The empty map returned for a null field is not stored, so entries put into it are lost;
     * setActivatedPerson is the way to store person data.
     */
    @JsonIgnore public Map<String, Object> getActivatedPerson() {
        return activatedPerson != null
                ? activatedPerson
                : new LinkedHashMap<String, Object>();
    }

    @JsonIgnore
    public BootstrapConfig getBootstrapConfig() {
        return mBootstrapConfig;
    }

    @JsonIgnore
    public String getAuthKey() {
        return mAuthKey;
    }

    @JsonIgnore public List<String> getBeforeStarts() {
        return beforeStarts;
    }

    @JsonIgnore public boolean isBeforeStartExecuted() {
        return beforeStartExecuted;
    }

    @JsonIgnore public ConfigDocument getConfigDoc() {
        return configDoc;
    }

    /**
     * Creates and keeps an empty document on first use, but unlike setEventDoc it leaves
     * mDescription untouched.
     */
    @JsonIgnore public EventDocument getEventDoc() {
        if (eventDoc == null) {
            eventDoc = new EventDocument();
        }

        return eventDoc;
    }

    @JsonIgnore public PrireRoDatabase getDeviceDatabase() {
        return deviceDatabase;
    }

    @JsonIgnore public PrireRoDatabase getEventSettingsDb() {
        return eventSettingsDb;
    }

    /**
     * A new empty map is built on each call while mDescription is null, so puts into it are
     * discarded.
     */
    @JsonIgnore public EventDescriptionMap getEventDescription() {
        return mDescription != null
                ? mDescription
                : new EventDescriptionMap();
    }

    @JsonIgnore public DateTime getStartDateTime() {
        // The description holds seconds: start_time 1500 becomes new DateTime(1500000) in
        // milliseconds. When CouchTyper.toLong yields null, for example because the key is absent,
        // the epoch sentinel is returned.
        final Long startTimeSeconds = CouchTyper.toLong(getEventDescription().get("start_time"));

        return startTimeSeconds != null
                ? new DateTime(TimeUnit.SECONDS.toMillis(startTimeSeconds))
                : UNKNOWN_DATE_TIME;
    }

    @JsonIgnore
    public DateTime getEndDateTime() {
        // Same conversion as the start time, read from end_time: 60 seconds gives 60000
        // milliseconds.
        final Long eventEndSeconds = CouchTyper.toLong(getEventDescription().get("end_time"));

        return eventEndSeconds != null
                ? new DateTime(TimeUnit.SECONDS.toMillis(eventEndSeconds))
                : UNKNOWN_DATE_TIME;
    }

    @JsonIgnore public String getActcode() {
        return actcode;
    }

    /**
     * The placeholder built for a null field has both names null, so its getStringUserName gives a
     * single space.
     */
    @JsonIgnore public PaxName getPaxName() {
        return paxName != null
                ? paxName
                : new PaxName();
    }

    @JsonIgnore public String getShortCode() {
        return shortcode;
    }

    @JsonIgnore public String getEventId() {
        return eventId;
    }

    public Boolean getDbEncrypted() {
        return dbEncrypted;
    }


    /**
     * Each name is either a plain String or a Map that TrHelper resolves to one string for the
     * current or event locale; any other value, null included, reads as empty.
     */
    public static class PaxName implements Serializable {
        @JsonProperty("fname")
        public Object fname;

        @JsonProperty("lname")
        public Object lname;

        @SuppressWarnings("UnusedDeclaration")
        public PaxName() {}

        public PaxName(Object fname, Object lname) {
            this.fname = fname;
            this.lname = lname;
        }

        /**
         * The value is always a String from getStringName, although the declared type is Object.
         */
        @JsonIgnore public Object getFirstName() {
            return getStringName(fname);
        }

        @JsonIgnore
        public Object getLastName() {
            return getStringName(lname);
        }

        /**
         * Type dispatch: a String is passed to CouchTyper.toString, a Map is passed to TrHelper
         * for a localized string, and anything else, null included, gives the empty string.
         */
        private String getStringName(Object name) {
            final String nameString;
            if (name instanceof String) {
                nameString = CouchTyper.toString(name);
            }
            else if (name instanceof Map) {
                nameString = TrHelper.getInstance().getStringByCurrentOrEventLocale(CouchTyper.toMap(name));
            }
            else {
                nameString = "";
            }
            return nameString;
        }

        /**
         * Joins the two parts with one space even when either part is empty, so a missing last
         * name leaves a trailing space, for example "X ".
         */
        public String getStringUserName() {
            return getFirstName() + " " + getLastName();
        }

        @Override
        public String toString() {
            return getStringUserName();
        }
    }

    /**
     * Two description maps count as equal when they share the same event_key value, whatever their
     * other entries hold.
     */
    public static class EventDescriptionMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 2701906535528674280L;

        @Override
        public int hashCode() {
            // Hashes only event_key so that maps equal under equals hash alike; two maps both
            // lacking event_key are equal.
            return Objects.hashCode(get("event_key"));
        }

        @Override
        public boolean equals(Object obj) {
            final boolean result;
            if (this == obj) {
                result = true;
            }
            else if (!(obj instanceof EventDescriptionMap)) {
                result = false;
            }
            else {
                final EventDescriptionMap that = (EventDescriptionMap) obj;
                result = Objects.equal(this.get("event_key"), that.get("event_key"));
            }
            return result;
        }
    }

    @JsonProperty("kickbacks") protected Set<String> kickbacks;

    public Set<String> getKickbacks() {
        return kickbacks;
    }

    /**
     * Each constant's status string is spelled exactly like its name.
     */
    public enum EventTimeStatus {
        SELECTED("SELECTED"),
        CURRENT("CURRENT"),
        UPCOMING("UPCOMING"),
        PAST("PAST"),
        UNKNOWN("UNKNOWN")
        ;

        private final String statusString;

        EventTimeStatus(String status) {
            statusString = status;
        }

        public String getStatusString() {
            return statusString;
        }

        /**
         * The match is exact and case-sensitive, so "current", null or any unknown text falls back
         * to PAST rather than UNKNOWN.
         */
        public static EventTimeStatus fromString(final String statusString) {
            for (EventTimeStatus status: EventTimeStatus.values()) {
                if (status.getStatusString().equals(statusString)) {
                    return status;
                }
            }

            return EventTimeStatus.PAST; // default case
        }
    }

    /**
     * These untagged fields are runtime-only and are empty after JSON is read, until the setters
     * fill them.
     */
    protected EventDocument eventDoc;
    protected PrireRoDatabase deviceDatabase;
    protected PrireRoDatabase eventSettingsDb;
    @JsonProperty("description") protected EventDescriptionMap mDescription;
    protected ConfigDocument configDoc;
    @JsonProperty("actcode") protected String actcode;
    @JsonProperty("shortcode") protected String shortcode;
    protected List<String> beforeStarts;
    /**
     * Public but still not serialized, because field detection is off and the field has no
     * JsonProperty.
     */
    public boolean beforeStartExecuted;
    protected Map<String, Object> activatedPerson;
    protected NavDocument spotManDoc;
    protected Map<String, Object> translationDocument;

    /**
     * Read from and written to the JSON key event_uuid, although the Java name is activationUuid.
     */
    @JsonProperty("event_uuid") protected String activationUuid;

    /**
     * Builds a new value on each call from the event id, person id and activation UUID, any of
     * which may still be null.
     */
    @JsonIgnore public CrittercismSentry.UserName getCrittercismUsername() {
        return new CrittercismSentry.UserName(getEventId(), getPersonId(), getActivationUuid());
    }

    @JsonProperty("manifest") protected ApplicationManifest manifest;

    /**
     * When set through setNodeUrl it has no trailing slash; a value read from JSON is kept exactly
     * as given.
     */
    @JsonProperty("cloudinstance") protected String nodeUrl;
    @JsonProperty("eid") protected String eventId;
    @JsonProperty("pid") protected String personId;
    @JsonProperty("auth_key") protected String mAuthKey;
    @JsonProperty("private_key") protected String privateKey;
    /**
     * Being primitive, it reads as false when the JSON lacks the key.
     */
    @JsonProperty("rcouch_sync_enabled") protected boolean rcouchSyncEnabled;

    @JsonIgnore public ApplicationManifest getManifest() {
        return manifest != null
                ? manifest
                : new ApplicationManifest();
    }

    /**
     * Relies on nodeUrl having no trailing slash: setNodeUrl("node/") stores "node", and this
     * returns "node/api/v1/".
     */
    @JsonIgnore public String getNodeApiUrl() {
        return nodeUrl + "/api/v1/";
    }

    @JsonIgnore public String getNodeUrl() {
        return nodeUrl;
    }

    @JsonIgnore
    public String getPersonId() {
        return personId;
    }

    @JsonIgnore public String getPrivateKey() {
        return privateKey;
    }

    @JsonIgnore public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    @JsonIgnore public NavDocument getSpotManDoc() {
        return spotManDoc;
    }

    @JsonIgnore public String getStartWith() {
        return startWith;
    }

    @JsonIgnore public Map<String, Object> getTranslationDocument() {
        return translationDocument;
    }

    @JsonIgnore public String getActivationUuid() {
        return activationUuid;
    }

    /**
     * Both null and the empty string count as no key.
     */
    @JsonIgnore public boolean hasAuthKey() {
        return !Strings.isNullOrEmpty(mAuthKey);
    }

    protected String startWith;

    /**
     * The argument must not be null, because its fname and lname are read below. The steps run in
     * order: merge, publish to RenderValues, rebuild the pax name, store in the me document, and
     * finally set the crash-reporting name from that pax name.
     */
    @JsonIgnore public void setActivatedPerson(Map<String, Object> activatedPerson) {

        // Merges into an existing map, where keys in the argument overwrite older ones; otherwise
        // the argument map itself is kept, not a copy.
        if (this.activatedPerson != null) {
            this.activatedPerson.putAll(activatedPerson);
        }
        else {
            this.activatedPerson = activatedPerson;
        }
        // RenderValues receives the merged map, not just the argument.
        RenderValues.setActivatedPerson(this.activatedPerson);

        // Names come from the argument alone, so an update without fname leaves the new pax name
        // with a null first name, which reads as empty.
        final Object fname = activatedPerson.get("fname");
        final Object lname = activatedPerson.get("lname");

        sePaxName(fname, lname);

        // set event for MeDoc and store it in the MeDoc db
        MeDocument.getCachedMeDocument().putEvent(this);

        // A failed save is logged and swallowed, so the crash-reporting name below is still set
        // and the in-memory state stays updated.
        try {
            MeDocument.getCachedMeDocument().saveMeDocument();
        }
        catch (LocalDbTask.LocalDbException e) {
            PrireRoLog.e(TAG, "Unable to save me doc", e);
        }

        // Reads the pax name rebuilt above, so it has to stay after the call to sePaxName.
        CrittercismSentry.setUserNameDescription(getPaxName().getStringUserName());
    }

    @JsonIgnore public void setAuthKey(String key) {
        this.mAuthKey = key;
    }

    @JsonIgnore public void setActcode(String actcode) {
        this.actcode = actcode;
    }

    @JsonIgnore public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    @JsonIgnore public void setBeforeStarts(List<String> mBeforeStarts) {
        this.beforeStarts = mBeforeStarts;
    }

    @JsonIgnore public void setBootstrapConfig(BootstrapConfig bsconfig) {
        this.mBootstrapConfig = bsconfig;
    }

    @JsonIgnore public void setBeforeStartExecuted(boolean mBeforeStartExecuted) {
        this.beforeStartExecuted = mBeforeStartExecuted;
    }

    @JsonIgnore public void setConfigDoc(ConfigDocument configDoc) {
        this.configDoc = configDoc;
    }

    public void setDbEncrypted(Boolean dbEncrypted) {
        this.dbEncrypted = dbEncrypted;
    }

    /**
     * A non-null document replaces mDescription with that document's description; a null document
     * clears eventDoc but keeps the old description.
     */
    public void setEventDoc(EventDocument mEventDoc) {
        this.eventDoc = mEventDoc;

        if (eventDoc != null) {
            mDescription = eventDoc.getDescription();
        }

        // Runs on every call, including when the document is null.
        TrHelper.getInstance().cleanAllowedLanguage();
    }

    @JsonIgnore public void setDeviceDatabase(PrireRoDatabase deviceDatabase) {
        this.deviceDatabase = deviceDatabase;
    }

    @JsonIgnore public void setEventSettingsDb(PrireRoDatabase eventSettingsDb) {
        this.eventSettingsDb = eventSettingsDb;
    }

    @JsonIgnore public void setEventId(String eid) {
        eventId = eid;
    }

    @JsonIgnore public void setKickbacks(Set<String> kickbacks) {
        this.kickbacks = kickbacks;
    }

    @JsonIgnore public void setManifest(ApplicationManifest manifest) {
        this.manifest = manifest;
    }

    @JsonIgnore public void setNodeUrl(String url) {
        // Removes at most one trailing slash: "node//" becomes "node/". A null url throws
        // NullPointerException.
        nodeUrl = url.endsWith("/") ? url.substring(0, url.length() -1) : url;
    }

    /**
     * Builds a fresh PaxName each time, dropping the previous one rather than updating parts of
     * it.
     */
    @JsonIgnore public void sePaxName(Object fname, Object lname) {
        paxName = new PaxName(fname, lname);
    }

    @JsonIgnore public void setPersonId(String id) {
        personId = id;
    }

    @JsonIgnore public void setPrivateKey(String key) {
        privateKey = key;
    }

    @JsonIgnore public void setRcouchSyncEnabled(boolean rcouchSyncEnabled) {
        this.rcouchSyncEnabled = rcouchSyncEnabled;
    }

    @JsonIgnore public void setSpotManDoc(NavDocument doc) {
        spotManDoc = doc;
    }

    @JsonIgnore public void setStartWith(String mStartWith) {
        this.startWith = mStartWith;
    }

    @JsonIgnore public void setTranslationDocument(Map<String, Object> td) {
        translationDocument = td;
    }

    @JsonIgnore public void setActivationUuid(String activationUuid) {
        this.activationUuid = activationUuid;
    }

    @JsonIgnore
    public String getNodeDbUuid() {
        return getManifest().getNodeDbUuid();
    }

    @Override
    public String toString() {
        // Shows only the node URL, the two ids and the load flag; the key fields are not printed.
        return MoreObjects.toStringHelper(this)
                .add("cloudInstance", nodeUrl)
                .add("eid", eventId)
                .add("pid", personId)
                .add("mInitialLoadCompleted", mInitialLoadCompleted)
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        final boolean result;
        //noinspection SimplifiableIfStatement
        if (this == obj) {
            return true;
        }
        else if (obj == null) {
            result = false;
        }
        else if (!(obj instanceof PrireRoEvent)) {
            result = false;
        }
        else {
            final PrireRoEvent other = (PrireRoEvent) obj;
            // Identity is the pair of event id and person id, so two activations of the same event
            // for the same person are equal even if keys or documents differ.
            if (!Objects.equal(this.eventId, other.eventId)
                    || !Objects.equal(this.personId, other.personId)) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids that equals compares, which keeps the two methods consistent.
        return Objects.hashCode(eventId, personId);
    }

    /**
     * Field detection is left at its default here; both fields are read from and written to JSON
     * through their JsonProperty annotations.
     */
    @JsonAutoDetect(
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class ManifestEntry implements Serializable {
        private static final long serialVersionUID = -3825842194251254387L;

        /**
         * Maps a required name to a version string, as read from the JSON requires object.
         */
        @JsonProperty("requires") protected Map<String, String> mRequires;

        @JsonProperty("version") protected String mVersion;

        @Override
        public boolean equals(Object obj) {
            final boolean result;
            if (this == obj) {
                result = true;
            }
            else if (!(obj instanceof ManifestEntry)) {
                result = false;
            }
            else {
                final ManifestEntry that = (ManifestEntry) obj;
                // Equal only when both the requires map and the version match, with null equal to
                // null.
                if (!Objects.equal(this.mRequires, that.mRequires)
                        || !Objects.equal(this.mVersion, that.mVersion)) {
                    result = false;
                }
                else {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mRequires, mVersion);
        }

        @Override
        public String toString() {
            // Null parts are omitted, so an empty entry prints with no values.
            return MoreObjects.toStringHelper(this)
                    .add("mRequires", mRequires)
                    .add("mVersion", mVersion)
                    .omitNullValues()
                    .toString();
        }
    }

    /**
     * Carries bootstrap settings read from the bootstrap_config key of the event JSON.
     */
    public static class BootstrapConfig implements Serializable {
        @JsonProperty("db_encryption") protected Boolean mDbEncryption;

        @JsonProperty("db_snapshot") protected Map<String, Object> mDbSnapshot;

        public Map<String, Object> getDbSnapshot() {
            return mDbSnapshot;
        }

        public void setDbSnapshot(Map<String, Object> mDbSnapshot) {
            this.mDbSnapshot = mDbSnapshot;
        }

        public Boolean getDbEncryption() {
            // A missing or null flag reads as false, so callers never need to unbox a null.
            return mDbEncryption == null ? false : mDbEncryption;
        }

        public void setDbEncryption(Boolean mDbEncryption) {
            this.mDbEncryption = mDbEncryption;
        }
    }

    /**
     * Field detection is left at its default, but every field that matters is tagged JsonProperty,
     * so the hyphenated JSON keys map to the m-prefixed fields.
     */
    @JsonAutoDetect(
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class ApplicationManifest implements Serializable {
        private static final long serialVersionUID = -3781691953362164224L;

        /**
         * Filled only from the JSON db_uuid key; there is no setter for it in this class.
         */
        @JsonProperty("db_uuid") protected String mNodeDbUuid;


        @JsonProperty("appscripts") protected ManifestEntry mAppScripts;

        @JsonProperty("activation-flow") protected ManifestEntry mActivationFlow;

        @JsonProperty("context-activatedperson_extensions") protected ManifestEntry mContextActivatedPersonExtensions;

        @JsonProperty("context-fpvault") protected ManifestEntry mContextFpVault;

        @JsonProperty("context-settings") protected ManifestEntry mContextSettings;

        @JsonProperty("pax-photo") protected ManifestEntry mPaxPhoto;

        @JsonProperty("timezone-configuration") protected ManifestEntry mTimezoneConfiguration;

        @JsonProperty("home-blocks") protected ManifestEntry mHomeBlocksConfig;

        public ManifestEntry getActivationFlow() {
            return mActivationFlow;
        }

        public void setActivationFlow(ManifestEntry activationFlow) {
            this.mActivationFlow = activationFlow;
        }

        public ManifestEntry getAppScripts() {
            return mAppScripts;
        }

        public void setAppScripts(ManifestEntry appScripts) {
            this.mAppScripts = appScripts;
        }

        public ManifestEntry getContextActivatedPersonExtensions() {
            return mContextActivatedPersonExtensions;
        }

        public void setContextActivatedPersonExtensions(ManifestEntry contextActivatedpersonExtensions) {
            this.mContextActivatedPersonExtensions = contextActivatedpersonExtensions;
        }

        public ManifestEntry getContextFpVault() {
            return mContextFpVault;
        }

        public void setContextFpVault(ManifestEntry contextFpVault) {
            this.mContextFpVault = contextFpVault;
        }

        public ManifestEntry getContextSettings() {
            return mContextSettings;
        }

        public void setContextSettings(ManifestEntry contextSettings) {
            this.mContextSettings = contextSettings;
        }

        public ManifestEntry getPaxPhoto() {
            return mPaxPhoto;
        }

        public void setPaxPhoto(ManifestEntry photo) {
            this.mPaxPhoto = photo;
        }

        public ManifestEntry getTimezoneConfiguration() {
            return mTimezoneConfiguration;
        }

        public void setTimezoneConfiguration(ManifestEntry mTimezoneConfiguration) {
            this.mTimezoneConfiguration = mTimezoneConfiguration;
        }

        public ManifestEntry getHomeBlocksConfig() {
            return mHomeBlocksConfig;
        }

        public void setHomeBlocksConfig(ManifestEntry mHomeBlocksConfig) {
            this.mHomeBlocksConfig = mHomeBlocksConfig;
        }

        public String getNodeDbUuid() {
            return mNodeDbUuid;
        }

        @Override
        public boolean equals(Object obj) {
            final boolean result;
            if (this == obj) {
                result = true;
            }
            else if (!(obj instanceof ApplicationManifest)) {
                result = false;
            }
            else {
                final ApplicationManifest that = (ApplicationManifest) obj;
                // Compares all nine entries, the UUID included; entries are compared with
                // ManifestEntry.equals.
                if (!Objects.equal(this.mNodeDbUuid, that.mNodeDbUuid)
                        || !Objects.equal(this.mActivationFlow, that.mActivationFlow)
                        || !Objects.equal(this.mContextActivatedPersonExtensions, that.mContextActivatedPersonExtensions)
                        || !Objects.equal(this.mContextFpVault, that.mContextFpVault)
                        || !Objects.equal(this.mAppScripts, that.mAppScripts)
                        || !Objects.equal(this.mContextSettings, that.mContextSettings)
                        || !Objects.equal(this.mPaxPhoto, that.mPaxPhoto)
                        || !Objects.equal(this.mTimezoneConfiguration, that.mTimezoneConfiguration)
                        || !Objects.equal(this.mHomeBlocksConfig, that.mHomeBlocksConfig)
                        ) {
                    result = false;
                }
                else {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // Hashes eight of the nine fields that equals compares, so manifests that are equal
            // still share a hash code.
            return Objects.hashCode(mNodeDbUuid,
                    mActivationFlow,
                    mAppScripts,
                    mContextActivatedPersonExtensions,
                    mContextFpVault,
                    mContextSettings,
                    mPaxPhoto,
                    mTimezoneConfiguration);
        }

        @Override
        public String toString() {
            // Null entries are left out of the text, which keeps a mostly empty manifest short.
            return MoreObjects.toStringHelper(this)
                    .add("nodeDbUuid", mNodeDbUuid)
                    .add("mAppScripts", mAppScripts)
                    .add("mActivationFlow", mActivationFlow)
                    .add("mContextActivatedPersonExtensions", mContextActivatedPersonExtensions)
                    .add("mContextFpVault", mContextFpVault)
                    .add("mContextSettings", mContextSettings)
                    .add("mPaxPhoto", mPaxPhoto)
                    .add("mTimezoneConfiguration", mTimezoneConfiguration)
                    .omitNullValues()
                    .toString();
        }
    }
}
