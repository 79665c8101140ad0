/*
 * One-method hook; subclass it to run code after replication binding.
 */
package com.prirero.android.listeners;

/**
 * Called once the replication service is bound (right away when it already is).
 */
public abstract class ReplicationServicesCallBack {

    public abstract void onServiceConnected();
}
