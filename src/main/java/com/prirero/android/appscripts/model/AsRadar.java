/*
 * A script-facing radar that ranges one beacon region and reports to script listeners. start and
 * stop hand this object to the beacon dispatcher service, which calls back notifyStarted,
 * notifyStopped, notifyError and notifyRangedBeacons. Each of these fans out to the listeners
 * registered for the matching BeaconEvent. initializeTrackedRegion must run first, because start,
 * equals and hashCode all depend on the region.
 */
package com.prirero.android.appscripts.model;

import com.google.common.base.MoreObjects;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.PrireRoLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.joda.time.LocalTime;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

public class AsRadar extends AsScriptableObject {

    private static final long serialVersionUID = 6114801890112915085L;

    private static final String TAG = AsRadar.class.getSimpleName();

    private Region trackedRegion;

    ServiceManager mServiceManager = ServiceManager.getInstance();

    /**
     * One concurrent set per BeaconEvent, filled in the constructor. Lookups by event never return
     * null, and listeners can be added or removed while a notification iterates.
     */
    private final HashMap<BeaconEvent, Set<AsListenerFunction>> eventListeners = new HashMap<>();

    public AsRadar() {
        for (BeaconEvent beaconEvent : BeaconEvent.values()) {
            Set<AsListenerFunction> concurrentSet = Collections.newSetFromMap(new ConcurrentHashMap<AsListenerFunction, Boolean>());
            eventListeners.put(beaconEvent, concurrentSet);
        }
    }

    public void initializeTrackedRegion(String radarId, String beaconUuid) {
        // Only the UUID is fixed. The null second and third identifiers let the region match every
        // major and minor with that UUID, and the radar id becomes the region's unique id.
        trackedRegion = new Region(radarId, Identifier.parse(beaconUuid), null, null);
    }

    public Region getTrackedRegion() {
        return trackedRegion;
    }

    @JSFunction
    public void start() {
        mServiceManager.getBeaconsDispatcherService().startRangingRadar(this);
    }

    @JSFunction
    public void stop() {
        mServiceManager.getBeaconsDispatcherService().stopRangingRadar(this);
    }

    @JSFunction
    public Object addEventListener(String eventString, Function function){
        BeaconEvent beaconEvent = BeaconEvent.fromEventString(eventString);
        if (beaconEvent == BeaconEvent.UNDEFINED) {
            throw new IllegalArgumentException("Unknown event: "+eventString);
        }
        if (function != null) {
            AsListenerFunction pendingListener = new AsListenerFunction(function, getContext(), getScope());
            Set<AsListenerFunction> asListeners = eventListeners.get(beaconEvent);
            asListeners.add(pendingListener);
            return pendingListener.getId();
        } else {
            throw new IllegalArgumentException("function is required");
        }
    }

    @JSFunction
    public Object removeEventListener(String listenerId){
        for (Set<AsListenerFunction> listenersPerEventType : eventListeners.values()) {
            Iterator<AsListenerFunction> listenersIterator = listenersPerEventType.iterator();
            while (listenersIterator.hasNext()) {
                AsListenerFunction listenerRunnable = listenersIterator.next();
                if (listenerRunnable.getId().equals(listenerId)) {
                    listenersIterator.remove();
                    return true;
                }
            }
        }
        return true;
    }

    @JSFunction
    public Object removeAllEventListeners(){
        for (Set<AsListenerFunction> listenersPerEventType : eventListeners.values()) {
            listenersPerEventType.clear();
        }
        return true;
    }

    public void notifyStarted() {
        notifyEventListeners(BeaconEvent.START, null);
    }

    public void notifyStopped() {
        notifyEventListeners(BeaconEvent.STOP, null);
    }

    public void notifyError(Object error) {
        notifyEventListeners(BeaconEvent.ERROR, error);
    }

    /**
     * Conversion and dispatch run on the script event loop, not on the caller's thread. Each
     * Beacon becomes an AsBeacon parented to this radar. If reflective creation fails, ERROR
     * listeners receive the exception instead of a RANGE call.
     */
    public void notifyRangedBeacons(final Collection<Beacon> altBeacons) {
        AsExecutor.executeOnEventLoop(new Runnable() {
            @Override
            public void run() {

                try {
                    List<AsBeacon> asBeacons = new ArrayList<>(altBeacons.size());
                    for (Beacon altBeacon : altBeacons) {
                        AsBeacon asBeacon = AsObjectFactory.newObject(AsRadar.this, AsBeacon.class);
                        asBeacon.initialize(altBeacon);
                        asBeacons.add(asBeacon);
                    }

                    // When console logging is on, this logs the count, each beacon's major (for
                    // example "Ranged beacons: 2, 10, 11"), then the local time.
                    if (PrireRoLog.isShowConsoleLogs()) {
                        StringBuilder majorsBuilder = new StringBuilder();
                        for (Beacon beacon : altBeacons) {
                            majorsBuilder.append(", ").append(beacon.getId2());
                        }
                        PrireRoLog.i(TAG, "Ranged beacons: "+altBeacons.size()+majorsBuilder.toString()+" : "+ LocalTime.now());
                    }

                    notifyEventListeners(BeaconEvent.RANGE, asBeacons);
                } catch (IllegalAccessException |InstantiationException |InvocationTargetException e) {
                    PrireRoLog.e(TAG, "Unable to pass raged beacons to radar's listeners: "+this, e);
                    notifyError(e);
                }
            }
        });

    }

    /**
     * Calls trigger on every listener for the event with the given argument; START and STOP pass
     * null. The concurrent set's iterator does not fail if listeners change during the loop.
     */
    protected void notifyEventListeners(BeaconEvent beaconEvent, Object callBackFunctionArgument) {
        Set<AsListenerFunction> firedEventListeners = eventListeners.get(beaconEvent);
        for (AsListenerFunction firedEventListener : firedEventListeners) {
            firedEventListener.trigger(callBackFunctionArgument);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("trackedRegion", trackedRegion)
                .add("eventListeners size", eventListeners.size())
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj
                || obj != null && getClass() == obj.getClass() && trackedRegion.equals(((AsRadar) obj).trackedRegion);
    }

    @Override
    public int hashCode() {
        return trackedRegion.hashCode();
    }
}
