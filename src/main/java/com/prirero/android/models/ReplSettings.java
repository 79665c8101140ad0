/*
 * Holds the replication settings an event carries, bound by Jackson straight onto the annotated
 * fields because getter and setter detection is off. The getters only expose those values, and
 * ReplicationData reads the type to decide whether stream replications run continuously.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

/**
 * The "replsettings" document of an event (also sent with the activation): how the event
 * database replicates with the node.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ReplSettings extends PrireRoDocument {

    private static final long serialVersionUID = -2613497380551729530L;

    /**
     * Replication type, see ReplicationData.ReplicationType ("continuous" or "repeated").
     */
    @JsonProperty("type") protected String mType;
    /**
     * This field is a primitive, so an absent "rcouch_sync" key reads as false. The boxed fields
     * below stay null when their keys are absent, so a caller can tell "not set" apart from false
     * or zero.
     */
    @JsonProperty("rcouch_sync") protected boolean mRcouchSyncEnabled;
    @JsonProperty("bulk_get") protected Boolean mBulkGet;
    @JsonProperty("ignore_removed") protected Boolean mIgnoreRemoved;
    @JsonProperty("batch_size") protected Integer mBatchSize;

    /**
     * Seconds between two runs of a repeated replication.
     */
    @JsonProperty("repeat_interval") protected int mRepeatInterval = 60;

    public String getType() {
        return mType;
    }

    public boolean isRcouchSyncEnabled() {
        return mRcouchSyncEnabled;
    }

    public Boolean isBulkGet() {
        return mBulkGet;
    }

    public Boolean isIgnoreRemoved() {
        return mIgnoreRemoved;
    }

    public Integer getBatchSize() {
        return mBatchSize;
    }

    public int getRepeatInterval() {
        return mRepeatInterval;
    }
}
