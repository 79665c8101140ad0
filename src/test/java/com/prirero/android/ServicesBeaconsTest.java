/*
 * Builds a device with coarse location granted, Bluetooth LE present and the adapter on, binds a
 * created BeaconsDispatcherService, then runs the demo/beacons script with the UUID as a
 * parameter. It polls BeaconManager until a region is ranged and waits for the script event loop
 * with a latch. Then it calls every ranging notifier itself with one built beacon. Last, it waits
 * for the document the script's listener writes and compares its fields with the beacon's ids and
 * distance. mApp and mActivity come from ServicesEventBase.
 */
package com.prirero.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.services.BeaconsDispatcherService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A script initializes context.device.ibeacons and starts a radar; BeaconsDispatcherService
 * ranges its region, and a beacon the library reports reaches the script's "range" listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesBeaconsTest extends ServicesEventBase {

    /**
     * The same UUID goes to the script and to the built beacon, so the reported beacon belongs to
     * the script's region.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    @Test
    public void aRangedBeaconReachesTheScriptsRadar() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The host creates the dispatcher when the app binds it, now on a device with Bluetooth LE on.
        Intent intent = new Intent(mApp, BeaconsDispatcherService.class);
        // Registers the binder of a service Robolectric created for this intent, so the app's
        // bindService for BeaconsDispatcherService connects to it.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, BeaconsDispatcherService.class),
                Robolectric.setupService(BeaconsDispatcherService.class).onBind(intent));

        mActivity.runEvent("prirero://runscript?{\"path\":\"demo/beacons\",\"params\":{\"uuid\":\"" + UUID + "\"}}");
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(mApp);
        // Polls for up to 10 seconds of wall time, running the app 100 ms at a time, until the
        // script's radar has a ranged region. If none appears, the size check below fails.
        long end = System.currentTimeMillis() + 10000;
        while (beaconManager.getRangedRegions().isEmpty() && System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
        }
        // The script's radar.start() finishes on the script event loop.
        final CountDownLatch started = new CountDownLatch(1);
        // The latch counts down only when the script event loop runs this task. A 10 s timeout
        // fails with the stuck message instead of hanging.
        AsExecutor.executeOnEventLoop(new Runnable() {
            @Override
            public void run() {
                started.countDown();
            }
        });
        assertTrue("the script event loop is stuck", started.await(10, TimeUnit.SECONDS));
        assertEquals("the script's radar is not ranged", 1, beaconManager.getRangedRegions().size());
        Region region = beaconManager.getRangedRegions().iterator().next();

        // The radio's part: the library reports one beacon of the region to the service's notifier.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // id2 "7" and id3 "42" are the values the script's document must report as major and
        // minor.
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("7").setId3("42")
                .setRssi(-70).setTxPower(-59).build();
        // Every registered notifier is called, the service's own among them, so the beacon reaches
        // the service as a report from the library would.
        for (RangeNotifier notifier : beaconManager.getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }

        // waitForDoc gives back the document the script's range listener saved, or null if it
        // never appears.
        Map<?, ?> ranged = AppScriptsTest.waitForDoc("appscripts_beacon");
        assertNotNull("the script's range listener did not write its document", ranged);
        assertEquals(UUID, ranged.get("uuid"));
        assertEquals(7, ((Number) ranged.get("major")).intValue());
        assertEquals(42, ((Number) ranged.get("minor")).intValue());
        assertTrue(beacon.getDistance() > 1);
        // The script must pass the library's distance through unchanged, to within 1e-9.
        assertEquals(beacon.getDistance(), ((Number) ranged.get("distance")).doubleValue(), 1e-9);
    }
}
