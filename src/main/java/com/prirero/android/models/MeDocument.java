package com.prirero.android.models;

import android.content.SharedPreferences;
import android.os.Looper;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POJO class for the "me" document.  Uses Jackson's JSON mapping for quick serialization.
 */
public class MeDocument extends PrireRoDocument {

    private static final long serialVersionUID = -4317172683510934104L;
    /**
     * Static state: one cached me document and one database handle are shared by every caller in
     * the process.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static MeDocument mInstance;
    protected static final String TAG = MeDocument.class.getSimpleName();
    protected static final TrHelper mTrHelper = TrHelper.getInstance();
    protected static PrireRoDatabase mPrireRoDb;

    public static final String DOCUMENT_ID = "me";

    @JsonProperty("events")
    Map<String, PrireRoEvent> mEventMap;

    @JsonProperty("accounts")
    Map<String, AccountType> mAccounts;

    @JsonProperty("last_event")
    String mLastEventKey;


    /**
     * Returns the cached instance, which may be null if the document has not been loaded yet.
     */
    public static MeDocument getCachedMeDocument() {
        // No loading and no thread check, so this is safe on the UI thread but may return null.
        return mInstance;
    }

    /**
     * This is a static method for merging the up stream erlang me doc with the local mecouch doc
     *
     * @param meDocument
     */
    public static void initWithErlangMeDocument(MeDocument meDocument) throws IllegalStateException, LocalDbTask.LocalDbException{

        // This loads the current local document and sets the revision
        getMeDocument();

        // Dereferences mInstance, and it is never null here, since getMeDocument either sets it or
        // throws.
        meDocument.setRevision(mInstance.getRevision());
        mInstance = meDocument;

        mInstance.saveMeDocument();
    }


    /**
     * Returns the singleton
     *
     * @throws IllegalStateException if called on the ui thread or no connection is present.
     * @throws com.prirero.android.tasks.LocalDbTask.LocalDbException
     */
    public static MeDocument getMeDocument() throws IllegalStateException, LocalDbTask.LocalDbException {

        if (mInstance != null) {
            return mInstance;
        }

        // A cached instance returns before this check, so only the first load is barred from the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called from a non-ui thread.");
        }

        PrireRoServer couchbaseConnection = mApp.getDeviceServer();

        if (couchbaseConnection == null) {
            throw new IllegalStateException("No CouchbaseConnection present.");
        }

        PrireRoDatabase prireRoDatabase;
        try {
            prireRoDatabase = couchbaseConnection.openDatabase("dbdev-prirero", true);
        } catch (DatabaseAccessException e) {
            throw new LocalDbTask.LocalDbException(1203, "general.startup_failed", e);
        }

        try {
            // A failed lookup is taken to mean the document does not exist yet, so a fresh one is
            // created under the fixed "me" ID.
            mInstance = prireRoDatabase.get(MeDocument.class, DOCUMENT_ID);
        } catch (DatabaseOperationException e) {
            // Create new document and save to db.
            mInstance = new MeDocument();
            mInstance.setId(DOCUMENT_ID);

            try {
                prireRoDatabase.create(mInstance);
            } catch (DatabaseOperationException dbe) {
                throw new LocalDbTask.LocalDbException(1226, "general.startup_failed", dbe);
            } catch (IOException ioe) {
                throw new LocalDbTask.LocalDbException(1225, "general.startup_failed", ioe);
            }

        } catch (IOException ioe) {
            throw new LocalDbTask.LocalDbException(1220, "general.startup_failed", ioe);
        }

        return mInstance;
    }



    /*
    * Wrapped logic for event local database key
    */
    public String getEventLocalDatabaseKey(PrireRoEvent event) {

        Map<String, PrireRoEvent> tempEvents = getEvents();
        String defaultKey = event.getEventId();
        String composeKey = event.getEventId() + "-" + event.getPersonId();

        // Key rule: an event is stored under its bare event ID unless that slot belongs to another
        // person, in which case it uses "eventId-personId". For event 12 and person 7 with slot 12
        // held by person 9, the key is "12-7".
        if (tempEvents.containsKey(defaultKey) && tempEvents.get(defaultKey).getPersonId().equals(event.getPersonId())) {
            // Stored under the default eid for the same person.
            return defaultKey;
        } else if (tempEvents.containsKey(composeKey)) {
            // Unique local database key containing both the eid and pid. e.g. event-1234-4567
            return composeKey;
        } else {
            if (tempEvents.containsKey(defaultKey)) {
                // The default eid is taken by another person, so use the composed key.
                return composeKey;
            } else {
                // New events that don't exist in the me doc yet use the default eid.
                return defaultKey;
            }
        }
    }

    /**
     * getter method for mEvents
     *
     * @return Map
     */
    @JsonIgnore
    public Map<String, PrireRoEvent> getEvents() {
        // Created lazily so deserialized documents with no "events" never hand out null.
        if (mEventMap == null) {
            mEventMap = new LinkedHashMap<String, PrireRoEvent>();
        }

        return mEventMap;
    }

    /**
     * getter method for mAccounts
     *
     * @return Map
     */
    @JsonIgnore
    public Map<String, AccountType> getAccounts() {
        if (mAccounts == null) {
            mAccounts = new LinkedHashMap<String, AccountType>();
        }

        return mAccounts;
    }

    /**
     * This returns the last event the user touched. May be null if no events added or set as last.
     *
     * @return PrireRoEvent
     */
    @JsonIgnore
    public PrireRoEvent getLastEvent() {
        // With no last-event key this looks up null, which a LinkedHashMap allows and returns null
        // for.
        return getEvents().get(mLastEventKey);
    }

    @JsonIgnore
    public void putEvent(PrireRoEvent ev) {
        // Encryption defaults to on unless the bootstrap config disables it
        if(ev.getDbEncrypted() == null) {
            if (ev.getBootstrapConfig() != null && !ev.getBootstrapConfig().getDbEncryption()) {
                ev.setDbEncrypted(false);
            } else {
                ev.setDbEncrypted(true);
            }
        }

        // addEventImageBlobKey may also overwrite the encryption flag from the database password.
        if( ev.getEventDescription() == null || ev.getEventDescription().get("_img") == null){
            ev = addEventImageBlobKey(ev);
        }

        // The key is computed after the event is enriched, and an existing entry under the same
        // key is replaced.
        getEvents().put(getEventLocalDatabaseKey(ev), ev);
    }

    /*
    //Delete and Remove operations on local db and from this document.
     */
    @JsonIgnore
    public void removeEvent(PrireRoEvent ev) throws CouchbaseLiteException {

        // Delete local databases associated with the event.
        mApp.getDeviceServer().deleteDatabase(PrireRoApi.getEventLocalDatabaseName(ev));
        mApp.getDeviceServer().deleteDatabase(PrireRoApi.getEventSettingsDatabaseName(ev));

        // Remove the event mapping.
        getEvents().remove(getEventLocalDatabaseKey(ev));

        // Reset the saved sequence number.
        SharedPreferences prefs = mApp.getSharedPreferences("last_seq", 0);
        // Runs after the map removal, so the key is recomputed against the changed map and may
        // differ from the one removed above.
        prefs.edit().remove(getEventLocalDatabaseKey(ev)).commit();
    }

    public boolean eventExists(PrireRoEvent ev) {
        // getEvents never returns null, so only the containsValue check matters; it depends on
        // PrireRoEvent equality.
        return getEvents() != null && getEvents().containsValue(ev);
    }

    private PrireRoEvent addEventImageBlobKey(PrireRoEvent event){
        // Locks on the application object, the same monitor used by the account writers, so these
        // sections never run at once.
        synchronized (mApp){
            try {
                PrireRoDatabase database = mApp.getDeviceServer().openDatabase(PrireRoApi.getEventLocalDatabaseName(event));
                Attachment eventImg = database.getAttachmentLocalDB(event.getEventId(), mTrHelper.find("img", event.getEventDescription()).replaceFirst("\\/", ""));
                // An empty password is read as an unencrypted database.
                event.setDbEncrypted(false); // Couchbase Lite 1.1.0 has no database encryption (no Database.getPassword): databases stay unencrypted

                if (eventImg != null) {
                    event.getEventDescription().put("_img", new com.couchbase.lite.BlobKey((String) eventImg.getMetadata().get("digest")) + ".blob"); // 1.1.0 has no Attachment.getKey: the blob key from the digest
                    // Closes the attachment stream, which is opened only to learn the blob key.
                    eventImg.getContent().close();
                }
            } catch (DatabaseAccessException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

            return event;
        }
    }

    /**
     * Methods for storing accounts...
     */

    public void storeEmailAccount(String email, String token) throws LocalDbTask.LocalDbException {
        synchronized (mApp){
            // An existing account with the same email is replaced, and the whole document is saved
            // at once.
            getAccounts().put(email, AccountType.createEmailAccount(email, token));
            saveMeDocument();
        }

    }

    public void storeThirdPartyLoginAccount(String id, String endpoint, Map<String, String> credentials) throws LocalDbTask.LocalDbException {
        synchronized (mApp){
            getAccounts().put(id, AccountType.createThirdPartyLoginAccount(id, endpoint, credentials));
            saveMeDocument();
        }

    }


    /**
     * This saves current me document to couch db me doc.
     *
     * @throws com.prirero.android.tasks.LocalDbTask.LocalDbException
     * @throws IllegalStateException                                 There is no current instance to save
     * @throws IllegalArgumentException                              Called on a thread with a non-main looper
     */
    public void saveMeDocument() throws LocalDbTask.LocalDbException, IllegalStateException, IllegalArgumentException{

        if (mInstance == null) {
            throw new IllegalStateException("Failed to locate current document instance");
        }

        // Despite the message, this rejects any looper thread other than main, so calls from the
        // main thread or from threads without a looper pass.
        if ((Looper.myLooper() != null) && (Looper.myLooper() != Looper.getMainLooper())) {
            throw new IllegalArgumentException("This method must be called from a non-ui thread.");
        }

        // Initialize the db if necessary.
        if (mPrireRoDb == null) {
            PrireRoServer couchbaseConnection = mApp.getDeviceServer();

            if (couchbaseConnection == null) {
                throw new IllegalStateException("No CouchbaseConnection present.");
            }

            try {
                mPrireRoDb = couchbaseConnection.openDatabase("dbdev-prirero", true);
            } catch (DatabaseAccessException e) {
                throw new LocalDbTask.LocalDbException(1203, "general.startup_failed", e);
            }
        }

        try {
            // isNew decides between create and update; a stale revision makes update fail with a
            // conflict.
            if (this.isNew()) {
                mPrireRoDb.create(this);
            }
            else {
                mPrireRoDb.update(this);
            }
        } catch (DatabaseOperationException dbe) {
            MeDocument meFromDb = null;
            try {
                // The stored copy is fetched only for the log, and a failure to fetch it is
                // logged, not thrown.
                meFromDb = mPrireRoDb.get(MeDocument.class, DOCUMENT_ID);
            } catch (IOException e) {
                PrireRoLog.e(TAG, "Unable to get me doc from db for error logging", e);
            }

            PrireRoLog.e(TAG, "app's Me Doc: " + this + "\n, Me doc from DB" + meFromDb, dbe);
            throw new LocalDbTask.LocalDbException(1226, "general.startup_failed", dbe);
        } catch (IOException ioe) {
            throw new LocalDbTask.LocalDbException(1225, "general.startup_failed", ioe);
        }
    }


    /**
     * Sets the last event for the user, generating the correct local database key for the passed in event
     * @param event
     */
    @JsonIgnore
    public void setLastEvent(PrireRoEvent event) {
        // The key comes from the current event map, so set this after putEvent to get the key the
        // event is stored under.
        mLastEventKey = getEventLocalDatabaseKey(event);
    }

    /**
     * Sets the last event key for the user, this only sets the key string, not the event object
     * @param key
     */
    @JsonIgnore
    public void setLastEventKey(String key) {
        mLastEventKey = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("Id", getId())
            .add("Revision", getRevision())
            .add("mEventMap", mEventMap)
            .add("mLastEventKey", mLastEventKey)
            .toString();
    }

    /**
     * Me Document For Accounts...
     */
    public static class AccountType implements Serializable {

        public static enum Type implements Serializable {
            Email("email"), ThirdPartyClient("third_party_client"), Unknown("unknown");

            public String id;

            Type(String id) {
                this.id = id;
            }

            /**
             * Unknown or null type strings map to Unknown, never null.
             */
            public static Type fromString(String type) {
                for (Type t : values()) {
                    if (t.id.equals(type)) {
                        return t;
                    }
                }
                return Unknown;
            }
        }

        @JsonProperty("type")
        public String type;

        @JsonProperty("id")
        public String id;

        @JsonProperty("token")
        public String token;

        @JsonProperty("expired")
        public boolean expired;

        @JsonProperty("endpoint")
        public String endpoint;

        @JsonProperty("credentials")
        public Map<String, String> credentials;

        @JsonIgnore
        public Type getType() {
            return Type.fromString(type);
        }

        public static AccountType createEmailAccount(String id, String token) {
            AccountType a = new AccountType();
            a.type = Type.Email.id;
            a.id = id;
            a.token = token;
            return a;
        }

        public static AccountType createThirdPartyLoginAccount(String id, String endpoint, Map<String, String> credentials) {
            AccountType a = new AccountType();
            a.type = Type.ThirdPartyClient.id;
            a.id = id;
            a.endpoint = endpoint;
            a.credentials = credentials;
            return a;
        }
    }
}
