/*
 * Jackson model of an activation_stats document: public identifying fields plus three durations
 * set in one call. Getter and setter detection is off, so every annotated field, public or not, is
 * written under its JSON name.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

/**
 * How long an activation by code took, written as a new document to the event's device
 * database.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ActivationStats extends PrireRoDocument {
    private static final long serialVersionUID = -4416170316282356717L;

    /**
     * Default marks the document type; a caller may overwrite it because the field is public.
     */
    @JsonProperty("fp_type")    public String fpType = "activation_stats";
    @JsonProperty("fp_owner")   public String fpOwner;
    @JsonProperty("event_uuid") public String eventUuid;
    @JsonProperty("db_snapshot") public boolean dbSnapshot;
    @JsonProperty("network_type") public String networkType;
    /**
     * Captured once at construction and truncated to whole seconds, e.g. 5,999 ms since the epoch
     * gives 5.
     */
    @JsonProperty("timestamp")  public long timestamp = System.currentTimeMillis() / 1000;

    /**
     * Boxed so each duration stays null when setDurations is never called or is passed null.
     */
    @JsonProperty("kickback_duration")         Integer mKickbackDuration;
    @JsonProperty("replication_duration")      Integer mReplicationDuration;
    @JsonProperty("view_calculation_duration") Integer mViewCalculationDuration;

    /**
     * Seconds spent loading the kickbacks, replicating and calculating the views.
     */
    public void setDurations(Integer kickbackDuration, Integer replicationDuration, Integer viewCalculationDuration) {
        mKickbackDuration = kickbackDuration;
        mReplicationDuration = replicationDuration;
        mViewCalculationDuration = viewCalculationDuration;
    }
}
