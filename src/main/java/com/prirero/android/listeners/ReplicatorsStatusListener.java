/*
 * Callback base class for replication progress and status events; every method has an empty body,
 * so a subclass overrides only the notifications it needs and the rest stay harmless no-ops.
 */
package com.prirero.android.listeners;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.models.ReplStreamType;

/**
 * One listener to handle all the replication tasks / complete callbacks
 */
public class ReplicatorsStatusListener
{
    public void onReplicatorsChanged() { }
    public void onReplicationStatusChanged(ReplStreamType type, Replication replication) { }
    public void onGlobalStatusChanged(Replication.ReplicationStatus replicationStatus) { }
    public void onAllReplicationsFinished() { }
    public void onProgressChanged(int completedDoc, int totalDocs) { }
}
