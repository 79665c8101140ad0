/*
 * Sets the shadow ConnectivityManager's active network to null and back, broadcasting
 * CONNECTIVITY_ACTION each time. Each time it checks ServiceManager's sleeping flag and the count
 * of bound service connections. The count taken at the start is the baseline: one less while
 * sleeping, back to it on waking. awaitSleeping polls up to 10 seconds of wall time for the flag,
 * then runs 200 ms more so the unbind or bind that follows has happened before counting.
 */
package com.prirero.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirero.android.services.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ConnectivityChangedReceiver puts replication to sleep when the network goes and wakes it when
 * it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesConnectivityTest extends ServicesEventBase {

    @Test
    public void losingAndRegainingTheNetworkSleepsAndWakesReplication() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the same NetworkInfo can be restored after the outage.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        assertFalse(serviceManager.isSleeping());
        int bindings = shadowOf(mApp).getBoundServiceConnections().size();

        // With a null active network the broadcast reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitSleeping(serviceManager, true);
        assertTrue(serviceManager.isSleeping());
        // The replication service is unbound, which stops its replicators.
        assertEquals(bindings - 1, shadowOf(mApp).getBoundServiceConnections().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitSleeping(serviceManager, false);
        assertFalse(serviceManager.isSleeping());
        assertEquals(bindings, shadowOf(mApp).getBoundServiceConnections().size());
    }

    private static void awaitSleeping(ServiceManager serviceManager, boolean sleeping) {
        long end = System.currentTimeMillis() + 10000;
        while (serviceManager.isSleeping() != sleeping && System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
        }
        AppDriver.runFor(200);
    }
}
