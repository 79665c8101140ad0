/*
 * Names the replication streams of an event database, each with the lower-case id used as a flush
 * stream name. For the pull streams, ReplicationData also uses that id as the node filter name.
 */
package com.prirero.android.models;

/**
 * The replication streams of an event database. The id is what flush requests name a stream by
 * (toString gives it, from reads it back).
 */
public enum ReplStreamType {
    UPSTREAM("upstream"),
    GLOBAL("global"),
    PERSONAL("personal"),
    SYNCSTREAM("syncstream"),
    ON_DEMAND("ondemand");

    private final String mId;

    ReplStreamType(String id) {
        mId = id;
    }

    /**
     * Null for an unknown id.
     */
    public static ReplStreamType from(String id) {
        // The match is called on the stored id, so a null argument matches nothing and gives null
        // instead of throwing.
        for (ReplStreamType type : values()) {
            if (type.mId.equals(id)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mId;
    }
}
