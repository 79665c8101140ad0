/*
 * Serves as the event context for scripts, exposing event identifiers and helper objects such as
 * db, datetime and ui. Each helper is created through AsObjectFactory on its first getter call and
 * cached in its field, so repeated reads return the same object. The identifiers and the shared
 * object are static, so every AsEvent instance sees the same values. The identifiers are never
 * assigned in this class and read as null until set.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSGetter;

public class AsEvent extends AsScriptableObject {


    private static final long serialVersionUID = -6392418988346946772L;

    /**
     * Cached helpers, each null until its getter first runs.
     */
    public AsSettings settings;
    public AsActPax actPax;
    public AsDatabase db;
    public AsUi ui;
    public AsDatetime datetime;
    public AsInternationalization i18n;
    public AsNode node;
    public AsMustache mustache;
    public AsLocalNotifications localNotifications;

    /**
     * Static identifiers, shared by all instances.
     */
    public static String eid;
    public static String appeid;
    public static String uuid;
    public static String actcode;
    public static String shortcode;
    public static String pid;
    /**
     * A script-writable object held statically. Data one script puts on it stays visible to later
     * scripts until cleanShared is called.
     */
    public static NativeObject shared;

    @JSGetter
    public AsSettings getSettings() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (settings == null) {
            settings = AsObjectFactory.newObject(this, AsSettings.class);
        }
        return settings;
    }

    @JSGetter
    public AsActPax getActPax() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (actPax == null) {
            actPax = AsObjectFactory.newObject(this, AsActPax.class);
        }
        return actPax;
    }

    /**
     * Each AsEvent keeps its own AsDatabase, but change-listener registration inside AsDatabase is
     * static and shared by all of them.
     */
    @JSGetter
    public AsDatabase getDb() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (db == null) {
            db = AsObjectFactory.newObject(this, AsDatabase.class);
        }
        return db;
    }

    @JSGetter
    public AsUi getUi() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (ui == null) {
            ui = AsObjectFactory.newObject(this, AsUi.class);
        }
        return ui;
    }

    @JSGetter
    public AsDatetime getDatetime() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (datetime == null) {
            datetime = AsObjectFactory.newObject(this, AsDatetime.class);
        }
        return datetime;
    }

    @JSGetter
    public AsInternationalization getI18n() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (i18n == null) {
            i18n = AsObjectFactory.newObject(this, AsInternationalization.class);
        }
        return i18n;
    }

    @JSGetter
    public AsNode getNode() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (node == null) {
            node = AsObjectFactory.newObject(this, AsNode.class);
        }
        return node;
    }

    @JSGetter
    public AsLocalNotifications getLocalNotifications() throws IllegalAccessException,
            InstantiationException, InvocationTargetException {
        if (localNotifications == null) {
            localNotifications = AsObjectFactory.newObject(this, AsLocalNotifications.class);
        }
        return localNotifications;
    }

    @JSGetter
    public AsMustache getMustache() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (mustache == null) {
            mustache = AsObjectFactory.newObject(this, AsMustache.class);
        }
        return mustache;
    }

    /**
     * Created lazily, so after cleanShared the next read starts with a new empty object.
     */
    @JSGetter
    public NativeObject getShared() {
        if (shared == null) {
            shared = new NativeObject();
        }
        return shared;
    }

    /**
     * Drops the reference instead of emptying the object. A script still holding the old object
     * keeps its contents, while new reads get a fresh one.
     */
    public static void cleanShared() {
        shared = null;
    }

    @JSGetter
    public String getEid() {
        return eid;
    }

    @JSGetter
    public String getAppeid() {
        return appeid;
    }

    @JSGetter
    public String getUuid() {
        return uuid;
    }

    @JSGetter
    public String getActcode() {
        return actcode;
    }

    @JSGetter
    public String getShortcode() {
        return shortcode;
    }

    @JSGetter
    public String getPid() {
        return pid;
    }
}
