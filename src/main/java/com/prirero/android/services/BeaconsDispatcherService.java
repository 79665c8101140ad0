/*
 * Android service that ranges beacon regions with the AltBeacon library for AsRadar objects and
 * forwards each ranging result to the radar tracking that region. On creation it binds to the
 * beacon manager; if beacons are unavailable, it first turns Bluetooth on and waits for it. Once
 * connected, it installs the range notifier and a receiver that turns Bluetooth back on whenever
 * it goes off. Clients bind through LocalBinder and then start and stop radars.
 * releaseResourcesAndStopSelf stops all ranging, unbinds, and turns Bluetooth off if this service
 * turned it on.
 */
package com.prirero.android.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.context.AsBeaconsManager;
import com.prirero.android.appscripts.model.AsRadar;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.listeners.BeaconsServiceCallBack;
import com.prirero.android.utils.PrireRoLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

@TargetApi(18)
public class BeaconsDispatcherService extends Service implements BeaconConsumer {

  protected static final String TAG = BeaconsDispatcherService.class.getSimpleName();

  protected BeaconManager beaconManager;
  /**
   * Set whenever this service itself enables Bluetooth, at start-up or in keepOnBluetoothReceiver.
   * releaseResourcesAndStopSelf disables Bluetooth only when it is true.
   */
  private boolean bluetoothStarted;
  private final PrireRoApplication mApp = PrireRoApplication.getInstance();
  private final IBinder mlocalBinder = new LocalBinder();

  /**
   * Radars started through startRangingRadar. The range notifier delivers results to the first one
   * whose tracked region equals the ranged region.
   */
  HashSet<AsRadar> subscribedRadars = new HashSet<AsRadar>();

  public class LocalBinder extends Binder {
    BeaconsDispatcherService getService() {
      return BeaconsDispatcherService.this;
    }
  }
  protected void toastBluetoothStarting() {
    Toast.makeText(
        mApp,
        TrHelper.getInstance().find("ibeacons.bluetooth.turning_on"),
        Toast.LENGTH_LONG
    ).show();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    bindToBeaconService();
  }

  protected void bindToBeaconService() {
    try {
      beaconManager = BeaconManager.getInstanceForApplication(this);

      // Foreground scans last 5000 ms, and in the background there is a 50000 ms pause between
      // scans.
      beaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(5));
      beaconManager.setBackgroundBetweenScanPeriod(TimeUnit.SECONDS.toMillis(50));

      // When scanning is available, the manager binds at once. Otherwise the service tries to
      // enable Bluetooth and defers the bind until the adapter reports STATE_ON.
      if (beaconManager.checkAvailability()) {
        beaconManager.bind(this);
      }
      else {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        boolean started = btAdapter.enable();

        if (started) {
          bluetoothStarted = true;

          // Need to wait for Bluetooth to turn on
          BroadcastReceiver bluetoothOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                  PrireRoLog.i(TAG, "Bluetooth was turned on");
                  // Unregisters itself before binding, so later state changes cannot trigger a
                  // second bind.
                  unregisterReceiver(this);
                  beaconManager.bind(BeaconsDispatcherService.this);
                }
              }
            }
          };
          registerReceiver(bluetoothOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
          toastBluetoothStarting();
        }
        else {
          // Bluetooth could not be enabled, so initialization fails and the service stops itself.
          AsBeaconsManager.onInitializationError("unable start BL LE");
          stopSelf();
        }
      }
    }
    catch (RuntimeException e) {
      // Any RuntimeException during setup, including one from the availability check, is reported
      // as an initialization error and the service stops.
      AsBeaconsManager.onInitializationError(e);
      stopSelf();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    PrireRoLog.i(TAG, "starting BeaconsDispatcherService");

    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mlocalBinder;
  }

  @Override
  public void onBeaconServiceConnect() {
    beaconManager.setRangeNotifier(new RangeNotifier() {
      @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, final Region region) {
        // Only the first matching radar is notified; results for a region with no subscribed radar
        // are dropped.
        AsRadar radarToNotify = null;
        for (AsRadar radar : subscribedRadars) {
          if (radar.getTrackedRegion().equals(region)) {
            radarToNotify = radar;
            break;
          }
        }
        
        if (radarToNotify != null) {
          radarToNotify.notifyRangedBeacons(beacons);
        }
      }
    });

    // Registered only once the beacon service connects, which is why the release path tolerates it
    // never having been registered.
    registerReceiver(keepOnBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    // Full initialization is reported to AsBeaconsManager through a callback queued with
    // ServiceManager rather than directly here.
    ServiceManager.getInstance().addServiceConnectedCallBack(new BeaconsServiceCallBack() {
      @Override
      public void onServiceConnected() {
        AsBeaconsManager.onBeaconServiceFullyInitialized();
      }
    });
  }
  
  public void startRangingRadar(final AsRadar radar) {
    final Region trackedRegion = radar.getTrackedRegion();
    // A region that is already ranged is skipped entirely: the radar is neither added nor
    // notified, so a second radar on the same region never receives results.
    if (!beaconManager.getRangedRegions().contains(trackedRegion)) {
      try {
        beaconManager.startRangingBeaconsInRegion(trackedRegion);
        subscribedRadars.add(radar);
        radar.notifyStarted();
      } catch (RemoteException e) {
        radar.notifyError(e);
      }
    }
  }
  
  public void stopRangingRadar(AsRadar radar) {
    final Region trackedRegion = radar.getTrackedRegion();
    try {
      // The radar is removed and told it stopped only if stopping the ranging succeeds. On
      // RemoteException it stays subscribed and receives the error instead.
      beaconManager.stopRangingBeaconsInRegion(trackedRegion);
      subscribedRadars.remove(radar);
      radar.notifyStopped();
    } catch (RemoteException e) {
      radar.notifyError(e);
    }    
  }

  /**
   * Keeps Bluetooth on while the service runs: each STATE_OFF broadcast triggers an enable, and a
   * successful enable marks Bluetooth as started by this service.
   */
  private BroadcastReceiver keepOnBluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
          BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
          BluetoothAdapter btAdapter = btManager.getAdapter();
          boolean started = btAdapter.enable();
          if (started) {
            PrireRoLog.i(TAG, "Bluetooth was turned on in keepOnBluetoothReceiver");
            toastBluetoothStarting();
            bluetoothStarted = true;
          }
        }

      }
    }
  };

  @Override
  public void onDestroy() {
    PrireRoLog.i(TAG, "finishing BeaconsDispatcherService");
    super.onDestroy();

    AsBeaconsManager.onBeaconServiceReleased();
  }

  protected void releaseResourcesAndStopSelf() {
    // Stops every region the manager ranges, not only those of subscribed radars. A failure is
    // logged and the loop continues with the next region.
    Collection<Region> rangedRegions = beaconManager.getRangedRegions();

    for (Region rangedRegion : rangedRegions) {
      try {
        beaconManager.stopRangingBeaconsInRegion(rangedRegion);
      }
      catch (RemoteException e) {
        PrireRoLog.e(TAG, "Unable to stop leaking 'Radar': " + rangedRegion);
      }
    }

    beaconManager.unbind(this);
    beaconManager.setRangeNotifier(null);

    try {
      // Throws IllegalArgumentException when onBeaconServiceConnect never ran and the receiver was
      // never registered; this is logged and ignored.
      unregisterReceiver(keepOnBluetoothReceiver);
    }
    catch (IllegalArgumentException e) {
      PrireRoLog.i(TAG, "keepOnBluetoothReceiver was not registered");
    }

    if (bluetoothStarted) {
      BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter btAdapter = btManager.getAdapter();
      boolean stopping = btAdapter.disable();

      if (stopping) {
        // Need to wait for Bluetooth to turn off.
        // for general lib stability
        // and to be sure no hooking 'layers' left until Bluetooth turned off
        final BroadcastReceiver bluetoothOffReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
              final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
              if (state == BluetoothAdapter.STATE_OFF) {
                // Registered on the application rather than the service, so it outlives the
                // stopped service and unregisters itself once Bluetooth reports STATE_OFF.
                mApp.unregisterReceiver(this);
              }
            }
          }
        };

        mApp.registerReceiver(bluetoothOffReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
      }
      else {
        PrireRoLog.e(TAG, "Unable Stop BL LE");
      }
    }
    
    // Reached whether or not disabling Bluetooth succeeded. Any receiver waiting for STATE_OFF
    // stays registered on the application.
    stopSelf();
  }
}
