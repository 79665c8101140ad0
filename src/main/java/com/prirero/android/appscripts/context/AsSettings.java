/*
 * Exposes the app settings to scripts, with lookups by key, by dotted path or by list of keys,
 * plus change listeners. Settings live in a static map that setProperties replaces and addProperty
 * extends. Nested maps come back wrapped in AsSubSettings so scripts can keep calling get on them.
 * Change listeners sit in a static map, and a local broadcast receiver filtered on "settings" is
 * registered when the first listener arrives. Each changed document it receives is passed to every
 * listener then registered.
 */
package com.prirero.android.appscripts.context;

import android.support.v4.content.LocalBroadcastManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.AsListenerFunction;
import com.prirero.android.appscripts.AsScriptableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.annotations.JSFunction;

/**
 * Provides access to the app settings.
 */
@SuppressWarnings("ReturnOfInnerClass")
public class AsSettings extends AsScriptableObject {

    private static final long serialVersionUID = -2404619263878694432L;

    /**
     * Shared by all instances. setProperties swaps in the given map reference, so later changes to
     * that map show through.
     */
    public static Map<String, Object> properties = new HashMap<>();

    protected static HashMap<String, AsListenerFunction> mAppScriptsDbListeners = new HashMap<>();

    private static final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());

    /**
     * Forwards changed documents to onDocumentChanged. onNotify does nothing.
     */
    protected static BaseAppReloadReceiver updateReceiver = new AppReloadReceiver() {
        @Override
        public void onDocumentChanged(HashMap<String, Object> changedDoc) {
            AsSettings.onDocumentChanged(changedDoc);
        }

        @Override
        public void onNotify() {
        }
    };

    public static void setProperties(Map<String, Object> props) {
        properties = props;
    }


    public static void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    @JSFunction
    public Object toObject() {
        return properties;
    }

    @Override
    @JSFunction
    public Object get(Object props) {
        // A string is taken as a key or a dotted path. Any other value is cast to a list of keys
        // and walked by getParamList.
        return (props instanceof String) ? getParam((String) props, properties) : getParamList((List<String>) props, properties);
    }

    @JSFunction
    public String addEventListener(String event, Function function) {
        String id = null;

        if ("change".equals(event) && function != null) {
            AsListenerFunction pendingFunction = new AsListenerFunction(function, getContext(), getScope());
            addDbListener(pendingFunction);
            id = pendingFunction.getId();
        }

        return id;
    }

    @JSFunction
    public void removeEventListener(String listenerId) {
        removeDbListener(listenerId);
    }

    @JSFunction
    public void removeAllEventListeners() {
        removeAllDbListeners();
    }

    private static synchronized void addDbListener(AsListenerFunction pendingFunction) {
        // The receiver is registered only when the map goes from empty to one entry, so one
        // registration serves all listeners.
        if (mAppScriptsDbListeners.isEmpty())
            broadcastManager.registerReceiver(updateReceiver, new AppReloadFilter("settings"));

        mAppScriptsDbListeners.put(pendingFunction.getId(), pendingFunction);
    }

    private static synchronized void removeDbListener(String listenerId) {
        mAppScriptsDbListeners.remove(listenerId);

        // The receiver is unregistered when the last listener is removed.
        if (mAppScriptsDbListeners.isEmpty())
            broadcastManager.unregisterReceiver(updateReceiver);
    }

    private static synchronized void removeAllDbListeners() {
        mAppScriptsDbListeners.clear();
        broadcastManager.unregisterReceiver(updateReceiver);
    }


    /**
     * Every listener receives the changed document. The listeners are copied under the lock that
     * the add and remove methods hold, so an add or remove during the loop is safe.
     */
    private static void onDocumentChanged(Map<String, Object> changedDoc) {
        List<AsListenerFunction> listeners;
        synchronized (AsSettings.class) {
            listeners = new ArrayList<>(mAppScriptsDbListeners.values());
        }
        for (AsListenerFunction listenerFunction : listeners) {
            listenerFunction.trigger(changedDoc);
        }
    }

    public static Object getParam(String prop, Map<String, Object> properties) {

        Object res;
        // A key without a dot is a direct lookup. "a.b.c" is split into [a, b, c] and walked as a
        // path.
        if (!prop.contains(".")) {
            res = properties.get(prop);
        } else {
            List<String> path = Arrays.asList(prop.split("\\."));
            res = getParamList(path, properties);
        }

        // Only a direct lookup can still produce a raw map here, since getParamList already wraps
        // maps.
        if (res instanceof Map) {
            //noinspection unchecked
            AsSubSettings subSettings = new AsSubSettings((Map<String, Object>) res);
            res = subSettings;
        }
        return res;
    }

    /**
     * Walks the keys from the given map. For {a:{b:5}} and [a, b], "a" steps into the inner map
     * and "b" yields 5. A missing or null value at any key returns null.
     */
    public static Object getParamList(List<String> props, Map<String, Object> properties) {
        Object res = null;
        Map<String, Object> obj = properties;
        for (String next : props) {

            if (obj.get(next) == null) {
                return null;
            }

            // A value that is not a map does not end the walk: obj stays at the current level. So
            // for {a:1, b:2} and [a, b], the result is 2.
            if (obj.get(next) instanceof Map) {
                //noinspection unchecked
                obj = (Map<String, Object>) obj.get(next);
                res = obj;
            } else {
                res = obj.get(next);
            }
        }

        // An empty key list returns null. A walk that ends on a map returns it wrapped.
        if (res instanceof Map) {
            //noinspection unchecked
            res = new AsSubSettings((Map<String, Object>) res);
        }

        return res;
    }

    /**
     * Wraps one nested settings map and reuses the outer static lookups on it, so keys and paths
     * resolve relative to this level.
     */
    public static class AsSubSettings {


        public Map<String, Object> properties = new HashMap<>();

        public AsSubSettings(Map<String, Object> properties) {
            this.properties = properties;
        }

        @JSFunction
        public Object toObject() {
            return properties;
        }

        @JSFunction
        public Object get(Object props) {
            return (props instanceof String) ? getParam((String) props, properties) : getParamList((List<String>) props, properties);
        }


    }

}
