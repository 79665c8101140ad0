/*
 * Listens for connectivity-change broadcasts and handles each one in a background task, but only
 * while the application has an active event. The task records whether the device is connected and
 * tracks the device IP address. On a connected/disconnected transition it wakes or sleeps the
 * ServiceManager. The static isConnected and lastReportedIpAddress fields are shared by every
 * receiver instance and keep their values between broadcasts. When the address changed, onSuccess,
 * which runs after the background work, creates a new HTTP client and starts a
 * DirectoryServiceTask.
 */
package com.prirero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    static final String TAG = "ConnectivityChangedReceiver";
    /**
     * Starts true, so a first broadcast that reports no network counts as a transition and puts
     * the ServiceManager to sleep. A first broadcast that reports a network does not wake it.
     */
    public static boolean isConnected = true;
    /**
     * The last address seen while connected. It is kept across disconnects, so reconnecting with
     * the same address does not count as an IP change.
     */
    public static String lastReportedIpAddress = "";

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action, or any action other than connectivity change, is ignored. The comparison
        // ignores case.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            updateConnectivity();
        }
    }

    private void updateConnectivity() {
        new SimpleTask() {
            // This flag is set in doInBackground and read in onSuccess, which is how the
            // background phase tells the completion phase that the address changed.
            protected boolean ipChanged = false;

            @Override
            protected void doInBackground() {
                PrireRoApplication app = PrireRoApplication.getInstance();
                // Without an active event, isConnected is not updated either, so the first
                // broadcast after an event starts compares against whatever state was stored
                // before.
                if ((app.getActiveEvent() == null)) {
                    // If there is no active event, do nothing...
                    return;
                }

                // Let's check for connectivity
                ConnectivityManager cm = (ConnectivityManager) PrireRoApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean wasConnected = isConnected;
                // isConnectedOrConnecting also counts a network that is still coming up as
                // connected.
                isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
                if (isConnected) {
                    String ipAddress = NetworkHelper.getIpAddress();
                    if (!lastReportedIpAddress.equals(ipAddress)) {
                        lastReportedIpAddress = ipAddress;
                        ipChanged = true;

                        // Add the ipAddress key
                        RenderValues.addGlobalMapping("ip_address", ipAddress);
                    }
                }

                // Only transitions act: true to false sleeps the ServiceManager and false to true
                // wakes it. Repeated broadcasts with the same state leave it alone.
                if (wasConnected != isConnected) {
                    // If the connectivity state changed, wake the ServiceManager up or put it to sleep
                    ServiceManager sm = ServiceManager.getInstance();
                    if (isConnected) {
                        sm.wakeup();
                    } else {
                        sm.sleep();
                    }
                }

                PrireRoLog.v(TAG, (isConnected ? "Obtained" : "Lost") + " connection to " + lastReportedIpAddress);
            }

            @Override
            protected void onSuccess() {
                if (ipChanged) {
                    // If there is a new IP address available, create a new HTTP Client
                    // Read at use: a host may create the receiver before Application.onCreate.
                    PrireRoApplication.getInstance().newHttpClient();
                    // Runs only for a broadcast whose background phase saw a new address, after
                    // the new HTTP client has been created.
                    new DirectoryServiceTask().execute();
                }
            }
        }.execute();
    }
}
