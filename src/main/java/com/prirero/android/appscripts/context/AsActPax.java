/*
 * Gives scripts read access to a static map of person properties and lets them subscribe to
 * changes of the active person's document. Scripts add "change" listeners, which are kept in a
 * static registry keyed by listener id. The first listener registers one shared broadcast receiver
 * filtered on the person document id, and removing the last one unregisters it. The receiver
 * passes each changed document to the listeners in the registry. The map and the registry are
 * static, so all instances and scripts share them.
 */
package com.prirero.android.appscripts.context;

import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.prirero.android.metadata.DocsId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class AsActPax extends AsScriptableObject {

    /**
     * Shared by all instances; setProperties swaps in a new map object and does not merge into
     * this one.
     */
    public static Map<String, Object> properties = new HashMap<>();

    /**
     * Keyed by the id each AsListenerFunction reports; an empty map means the receiver is not
     * registered.
     */
    protected static HashMap<String, AsListenerFunction> mAppScriptsDbListeners = new HashMap<>();
    private static final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
    /**
     * Only document-change broadcasts matter here, so onNotify is left empty.
     */
    protected static BaseAppReloadReceiver updateReceiver = new AppReloadReceiver() {

        @Override
        public void onDocumentChanged(HashMap<String, Object> changedDoc) {
            AsActPax.onDocumentChanged(changedDoc);
        }

        @Override
        public void onNotify() {
        }
    };

    public static void setProperties(Map<String, Object> properties) {
        // The given map itself becomes the store, so later addProperty calls write into the
        // caller's map.
        AsActPax.properties = properties;
    }

    public static void addProperty(String key, Object value) {
        AsActPax.properties.put(key, value);
    }

    /**
     * When the "_ext" lookup yields null, a new map is stored under "_ext" first, so the key lands
     * in the stored map.
     */
    public static void addActivatedPersonExtensionProperty(String key, Object value) {
        Map<String, Object> personExtensions = CouchTyper.toNullableMap(properties.get("_ext"));

        if (personExtensions == null) {
            personExtensions = new HashMap<>();
            properties.put("_ext", personExtensions);
        }

        personExtensions.put(key, value);
    }

    private static final long serialVersionUID = -4369321193544088110L;

    @JSFunction
    public Object toObject() {
        return wrapToJs(properties);
    }

    /**
     * A null property map gives JavaScript null instead of a wrapped empty object.
     */
    private Scriptable wrapToJs(Object javaObjectToWrap) {
        if (javaObjectToWrap == null) {
            return null;
        }

        return getContext().getWrapFactory().wrapNewObject(getContext(), getScope(), javaObjectToWrap);
    }

    /**
     * Returns the raw Java value, unlike toObject, which wraps the whole map for the script.
     */
    @JSFunction
    public Object get(String jsProp) {
        return properties.get(jsProp);
    }

    @JSFunction
    public String addEventListener(String eventType,Function function){
        String resultId = null;
        // Any other event type, or a null function, registers nothing and returns a null id to the
        // script.
        if("change".equals(eventType) && function != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(function, getContext(), getScope());
            addDbListener(pendingFunction);
            resultId = pendingFunction.getId();
        }
        return resultId;
    }

    @JSFunction
    public void removeEventListener(String listenerId){
        removeDbListener(listenerId);
    }

    @JSFunction
    public void removeAllEventListeners() {
        AsActPax.removeAllDbListeners();
    }

    private static synchronized void addDbListener(AsListenerFunction pendingFunction) {
        // The receiver is registered only when the registry goes from empty to one, so repeated
        // adds share one registration.
        if (mAppScriptsDbListeners.isEmpty()) {
            String personDocId = DocsId.getPerson();
            if (personDocId == null) {
                // Fails only on the first add; later adds skip the person check.
                throw new IllegalStateException("No Active Person for now");
            }
            broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter(personDocId));
        }

        mAppScriptsDbListeners.put(pendingFunction.getId(), pendingFunction);
    }

    private static synchronized void removeDbListener(String listenerId) {
        mAppScriptsDbListeners.remove(listenerId);

        if (mAppScriptsDbListeners.isEmpty()) {
            // Unregisters once the last listener is gone; the next add registers again with the
            // current person id.
            broadcastManager.unregisterReceiver(updateReceiver);
        }
    }

    private static synchronized void removeAllDbListeners() {
        // Clears first, so the next add sees an empty registry and registers the receiver again.
        mAppScriptsDbListeners.clear();
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * Every listener receives the changed document. The listeners are copied under the lock that
     * the add and remove methods hold, so an add or remove during the loop is safe.
     */
    private static void onDocumentChanged(Map<String, Object> changedDoc) {
        List<AsListenerFunction> listeners;
        synchronized (AsActPax.class) {
            listeners = new ArrayList<>(mAppScriptsDbListeners.values());
        }
        for (AsListenerFunction listenerFunction : listeners) {
            listenerFunction.trigger(changedDoc);
        }
    }
}
