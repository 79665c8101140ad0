/*
 * Lets scripts control beacon scanning by creating and removing radars, starting and stopping the
 * beacon dispatcher service, and registering callbacks. Script functions are wrapped as pending
 * functions and kept in static fields. The public static on* methods, called from outside this
 * class, later fire the stored callback if one is set. Because the fields are static, a new
 * registration replaces the earlier one for all instances.
 */
package com.prirero.android.appscripts.context;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.appscripts.AsPendingFunction;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.model.AsRadar;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

public class AsBeaconsManager extends AsScriptableObject {

    private static final long serialVersionUID = 4082151933218813329L;

    /**
     * Holds the most recent initialize callback; it stays set after firing, so later notifications
     * reach it again.
     */
    private static AsPendingFunction mOnInitializeFunction;
    private static AsPendingFunction mOnShutdownFunction;
    private static AsPendingFunction mDetectionEnabledFunction;
    private static AsPendingFunction mDetectionDisabledFunction;


    @JSFunction
    public AsRadar createRadar(NativeObject radarData) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        String argId = (String) radarData.get("id");
        String uuid = (String) radarData.get("uuid");

        // Built through the factory with this object as parent, then bound to the script's id and
        // uuid.
        AsRadar radar = AsObjectFactory.newObject(this, AsRadar.class);
        radar.initializeTrackedRegion(argId, uuid);
        return radar;
    }

    @JSFunction
    public void removeRadar(AsRadar radarToRemove) {
        // Listeners are removed before stopping, so they do not fire while the radar stops.
        radarToRemove.removeAllEventListeners();
        radarToRemove.stop();
    }

    @JSFunction
    public void initialize(NativeObject nativeObject, Function callbackFn) {
        // A null callback keeps any earlier stored one, which still receives later service
        // notifications.
        if (callbackFn != null) {
            mOnInitializeFunction = new AsPendingFunction(callbackFn, getContext(), getScope());
        }
        // An already started dispatcher is not restarted; the callback gets a message string right
        // away.
        if (mSmgr.isBeaconsDispatcherStarted()) {
            if (callbackFn != null) {
                mOnInitializeFunction.trigger("Already initialized");
            }
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
            // Both preferences default to true when unset, so scanning is on until the user turns
            // it off.
            boolean isBeaconDetectionEnabled = sharedPref.getBoolean("beacons_scanning", true);
            if (isBeaconDetectionEnabled) {
                boolean isBackgroundScanningEnabled = sharedPref.getBoolean("beacons_background_scanning", true);
                // When the app is sleeping and background scanning is off, the service is not
                // started and the callback gets a message.
                if (mSmgr.isSleeping() && !isBackgroundScanningEnabled) {
                    if (callbackFn != null) {
                        mOnInitializeFunction.trigger("Disabled by user settings in background.");
                    }
                } else if (DeviceHelper.isMarshmallow() && !AppHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Ask for the location permission first; the beacon service is started once it is granted
                    Intent checkPermissionsAndStartBeaconServiceIntent = new Intent("com.prirero.android.RequestPermissionsAndStartBeaconServiceReceiver.START_BEACON_SERVICE");
                    LocalBroadcastManager.getInstance(mApp).sendBroadcast(checkPermissionsAndStartBeaconServiceIntent);
                } else {
                    // No callback fires here; the stored one waits for
                    // onBeaconServiceFullyInitialized or onInitializationError.
                    mSmgr.startBeaconsDispatcherService();
                }
            } else {
                if (callbackFn != null) {
                    mOnInitializeFunction.trigger("Disabled by user settings.");
                }
            }
        }
    }

    @JSFunction
    public void shutdown(Function callbackFn) {
        // Same pattern as initialize: a null callback leaves the earlier shutdown callback in
        // place.
        if (callbackFn != null) {
            mOnShutdownFunction = new AsPendingFunction(callbackFn, getContext(), getScope());
        }
        if (mSmgr.isBeaconsDispatcherStopped()) {
            if (callbackFn != null) {
                mOnShutdownFunction.trigger("Already shutdown");
            }
        } else {
            // Completion is reported later through onBeaconServiceReleased or onShutdownError.
            mSmgr.stopBeaconsDispatcherService();
        }
    }

    @JSFunction
    public void setDetectionEnabledListener(Function callbackFn) {
        // A null function is ignored, so it cannot clear a listener set earlier.
        if (callbackFn != null)
            mDetectionEnabledFunction = new AsPendingFunction(callbackFn, getContext(), getScope());
    }

    @JSFunction
    public void setDetectionDisabledListener(Function callbackFn) {
        if (callbackFn != null)
            mDetectionDisabledFunction = new AsPendingFunction(callbackFn, getContext(), getScope());
    }

    /**
     * Success fires the callback with no arguments, while the error methods pass the error object,
     * which lets scripts tell the two apart.
     */
    public static void onBeaconServiceFullyInitialized() {
        if (mOnInitializeFunction != null)
            mOnInitializeFunction.trigger();
    }

    public static void onInitializationError(Object errorObj) {
        if (mOnInitializeFunction != null)
            mOnInitializeFunction.trigger(errorObj);
    }

    public static void onBeaconServiceReleased() {
        if (mOnShutdownFunction != null)
            mOnShutdownFunction.trigger();
    }

    public static void onShutdownError(Object errorObj) {
        if (mOnShutdownFunction != null)
            mOnShutdownFunction.trigger(errorObj);
    }

    public static void onDetectionEnabled() {
        if (mDetectionEnabledFunction != null)
            mDetectionEnabledFunction.trigger();
    }

    public static void onDetectionDisabled() {
        if (mDetectionDisabledFunction != null)
            mDetectionDisabledFunction.trigger();
    }

}
