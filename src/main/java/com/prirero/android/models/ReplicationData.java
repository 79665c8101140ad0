/*
 * Builds the parameters of one event-database replication and turns them into a Couchbase Lite
 * replicator. The static factories fill the fields either from the event's replication settings
 * and a stream type, or from a set of document ids. isValid checks the result, and newReplicator
 * picks push or pull from whether the source looks like a URL, then applies the continuous flag,
 * the filter and the filter parameters. The annotated fields can also be read from or written as
 * JSON; mDocIds carries no annotation and is not part of that JSON.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Status;
import com.couchbase.lite.replicator.Replication;
import com.prirero.android.api.PrireRoApi;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Parameters of one replication of the event database: source, target, continuous, filter and
 * filter parameters.
 * <ul>
 * <li>UPSTREAM pushes the device's documents to the node's incoming database.</li>
 * <li>GLOBAL, PERSONAL and SYNCSTREAM pull from the node's event database through the node's
 * filter of the same name (the person's documents, the shared ones, or both).</li>
 * <li>Replications of given documents (ON_DEMAND, single documents) pull once through the
 * "_doc_ids" filter.</li>
 * </ul>
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReplicationData {

    /**
     * forDocIds pairs this filter name with a "doc_ids" list in the query parameters, so the pull
     * is limited to those ids.
     */
    protected static final String FILTER_DOC_IDS = "_doc_ids";

    @JsonProperty("source")       protected String mSource;
    @JsonProperty("target")       protected String mTarget;
    @JsonProperty("continuous")   protected boolean mContinuous;
    @JsonProperty("filter")       protected String mFilter;
    @JsonProperty("query_params") protected Map<String, Object> mQueryParams;

    /**
     * Set only for replications of given documents, which are valid only with at least one id.
     */
    protected Set<String> mDocIds;

    /**
     * These are the two values of ReplSettings' "type". forStreamType uses only isContinuous, so a
     * repeated replication is built as a one-shot one.
     */
    public enum ReplicationType {
        Continuous("continuous"),
        Repeated("repeated");

        private final String mType;

        ReplicationType(String type) {
            mType = type;
        }

        /**
         * Anything but "continuous" (null included) is a repeated replication.
         */
        public static ReplicationType fromString(String type) {
            // The comparison is called on the constant's string, so fromString(null) gives
            // Repeated instead of throwing.
            return Continuous.mType.equals(type) ? Continuous : Repeated;
        }

        public boolean isContinuous() {
            return this == Continuous;
        }
    }

    /**
     * A new replication with these parameters: a push when the source is a local database name, a
     * pull from the remote source otherwise.
     */
    public Replication newReplicator(Manager manager) throws CouchbaseLiteException {
        // A source without "://" is taken as a local database name, so the replication pushes it
        // to the URL in mTarget. Otherwise mSource is the remote URL and mTarget names the local
        // database that is pulled into.
        boolean push = !mSource.contains("://");
        Database database = manager.getDatabase(push ? mSource : mTarget);
        URL remote;
        try {
            remote = new URL(push ? mTarget : mSource);
        } catch (MalformedURLException e) {
            // A bad remote URL is reported as a CouchbaseLiteException with BAD_REQUEST status, so
            // callers handle only one exception type.
            throw new CouchbaseLiteException("malformed remote url: " + e.getMessage(), new Status(Status.BAD_REQUEST));
        }
        Replication replicator = push ? database.createPushReplication(remote) : database.createPullReplication(remote);
        replicator.setContinuous(mContinuous);
        // The filter and its parameters are applied only when set, so an UPSTREAM push, which has
        // neither, replicates every document.
        if (mFilter != null) {
            replicator.setFilter(mFilter);
        }
        if (mQueryParams != null) {
            replicator.setFilterParams(mQueryParams);
        }
        return replicator;
    }

    /**
     * UPSTREAM pushes the local event database, unfiltered, to the node's incoming database. Every
     * other stream pulls from the node's database URL through the filter named by the stream id.
     * The settings' type decides whether the replication is continuous.
     */
    public static ReplicationData forStreamType(ReplSettings settings, ReplStreamType streamType, PrireRoEvent event) {
        ReplicationData data = new ReplicationData();
        String localDatabase = PrireRoApi.getEventLocalDatabaseName(event);
        data.mContinuous = ReplicationType.fromString(settings.getType()).isContinuous();

        if (streamType == ReplStreamType.UPSTREAM) {
            data.mSource = localDatabase;
            data.mTarget = PrireRoApi.getIncomingDatabaseName(event);
        } else {
            data.mSource = PrireRoApi.getNodeDatabaseUrl(event);
            data.mTarget = localDatabase;
            data.mFilter = streamType.toString();
            // Every pull stream except GLOBAL is filtered per person, so its filter gets the
            // event's person id as "pid". GLOBAL carries no query parameters.
            if (streamType != ReplStreamType.GLOBAL) {
                data.mQueryParams = new LinkedHashMap<String, Object>();
                data.mQueryParams.put("pid", event.getPersonId());
            }
        }
        return data;
    }

    /**
     * This delegates to forDocIds, so the result is the same "_doc_ids" one-shot pull whatever
     * stream type is given.
     */
    public static ReplicationData forStreamTypeAndDocIds(ReplSettings settings, ReplStreamType streamType, Set<String> docIds, PrireRoEvent event) {
        return forDocIds(settings, docIds, event);
    }

    /**
     * A one-shot pull of the given documents from the node's event database.
     */
    public static ReplicationData forDocIds(ReplSettings settings, Set<String> docIds, PrireRoEvent event) {
        ReplicationData data = new ReplicationData();
        data.mSource = PrireRoApi.getNodeDatabaseUrl(event);
        data.mTarget = PrireRoApi.getEventLocalDatabaseName(event);
        data.mContinuous = false;
        // A null set becomes an empty set instead of staying null, so isValid reports the result
        // invalid rather than treating it as a stream replication.
        data.mDocIds = docIds != null ? docIds : Collections.<String>emptySet();
        data.mFilter = FILTER_DOC_IDS;
        data.mQueryParams = new LinkedHashMap<String, Object>();
        // The ids are copied into a list, which the filter parameters carry as the "doc_ids"
        // array.
        data.mQueryParams.put("doc_ids", new ArrayList<String>(data.mDocIds));
        return data;
    }

    public boolean isValid() {
        // mDocIds is null for stream replications, which need only a source and a target. For
        // document replications an empty id set fails, so forDocIds(settings, null, event) is
        // invalid.
        return mSource != null && mTarget != null && (mDocIds == null || !mDocIds.isEmpty());
    }
}
