/*
 * Callers subclass this one-method hook to learn when binding has completed.
 */
package com.prirero.android.listeners;

/**
 * Called once the beacons dispatcher service is bound (right away when it already is).
 */
public abstract class BeaconsServiceCallBack {

    public abstract void onServiceConnected();
}
