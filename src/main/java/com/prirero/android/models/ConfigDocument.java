/*
 * Jackson-mapped configuration document extending PrireRoDocument, carrying the data-source
 * requery interval, date settings, the diagnostic-screen flag, the owner, and local-notification
 * and on-demand replication blocks. Each functionality block is a FunctionalityConfig whose data
 * source is handed to CouchSourceLoader under a fixed label.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.models.ds.CouchSourceLoader;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;
import java.util.Map;

import org.joda.time.DateTimeZone;

public class ConfigDocument extends PrireRoDocument
{
    private static final long serialVersionUID = -3141141989781005546L;
    /**
     * The default of 300 applies only when the JSON omits the key.
     */
    @JsonProperty("requery_ds_interval") protected int mRequeryDsInterval = 300;
    @JsonProperty("datesettings") protected Map<String, Object> mDateSettings;
    @JsonProperty("local_notifications") protected FunctionalityConfig mLocalNotifications;
    @JsonProperty("diagnostic_screen_disabled") protected boolean mDiagnosticScreenDisabled;
    @JsonProperty("fp_owner") protected String mOwner;
    @JsonProperty("ondemand_replication") protected FunctionalityConfig mOnDemandReplicationData;

    /**
     * A block's enabled flag defaults to false when absent; ds may be null.
     */
    public static class FunctionalityConfig implements Serializable {
        private static final long serialVersionUID = -6840134866081181123L;
        @JsonProperty("enabled") protected boolean mEnabled = false;
        @JsonProperty("ds") protected DataSource mDataSource;

        public DataSource getDataSource() {
            return mDataSource;
        }

        public boolean getEnabled() {
            return mEnabled;
        }
    }

    /**
     * Returns null when there are no date settings or no "timezone" entry. Joda's forID throws
     * IllegalArgumentException for an unrecognised id, and a non-string value fails the cast.
     */
    @JsonIgnore
    public DateTimeZone getEventTimeZone() {
        DateTimeZone dateTimeZone = null;
        if (mDateSettings != null) {
            String timeZoneid = (String) mDateSettings.get("timezone");
            if (timeZoneid != null) {
                dateTimeZone = DateTimeZone.forID(timeZoneid);
            }
        }
        return dateTimeZone;
    }

    /**
     * Precondition: local_notifications and its ds must be present, or this throws
     * NullPointerException; check isLocalNotificationsEnabled first.
     */
    public ReloadTriggers getLocalNotificationsReloadTriggers() {
        return mLocalNotifications.getDataSource().getReloadTriggers();
    }

    public boolean isLocalNotificationsEnabled() {
        return mLocalNotifications != null && mLocalNotifications.getEnabled();
    }

    public SourceLoader getLocalNotificationsSourceLoader() {
        return CouchSourceLoader.forDataSource(mLocalNotifications.getDataSource(), "localNotifications");
    }

    /**
     * True whenever the block exists, without consulting its enabled flag.
     */
    public boolean isOnDemandReplicationEnabled() {
        return mOnDemandReplicationData != null;
    }

    /**
     * Like the local-notifications loader, this needs the block to be non-null.
     */
    public SourceLoader getOnDemandReplicationSourceLoader() {
        return CouchSourceLoader.forDataSource(mOnDemandReplicationData.getDataSource(), "onDemandReplication");
    }

    public String getOwner() {
        return mOwner;
    }

    public int getRequeryDsInterval() {
        return mRequeryDsInterval;
    }
}
