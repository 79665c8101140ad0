/*
 * Gives scripts device facts and lazily created device services. The facts come from static fields
 * shared by every instance and never assigned in this class, so each getter returns null until
 * those fields are set. The sharing and iBeacon helpers are built by AsObjectFactory on first
 * access and reused afterwards.
 */
package com.prirero.android.appscripts.context;

import android.content.res.Configuration;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.annotations.JSGetter;

public class AsDevice extends AsScriptableObject {

    private static final long serialVersionUID = 845656384245046154L;

    /**
     * Static, so one value serves every AsDevice instance.
     */
    public static String id;
    public static String modelCode;
    public static String modelName;
    public static String locale;
    public static String type;
    public static String language;

    public AsSharing sharing;
    public AsBeaconsManager ibeacons;

    @JSGetter
    public String getOrientation() {
        Configuration currentConfig = mApp.getApplicationContext()
                .getResources().getConfiguration();
        // Any orientation other than portrait, including undefined or square, is reported as
        // "landscape".
        boolean ortationIsPortrait = currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        return ortationIsPortrait ? "portrait" : "landscape";
    }

    @JSGetter
    public AsBeaconsManager getIbeacons() throws IllegalAccessException,
            InstantiationException, InvocationTargetException {
        // Built on the first read and cached in the field, so later reads return the same object.
        if (ibeacons == null) {
            ibeacons = AsObjectFactory.newObject(this, AsBeaconsManager.class);
        }
        return ibeacons;
    }

    @JSGetter
    public AsSharing getSharing() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (sharing == null) {
            sharing = AsObjectFactory.newObject(this, AsSharing.class);
        }
        return sharing;
    }

    @JSGetter
    public String getId() {
        return id;
    }

    @JSGetter
    public String getLocale() {
        return locale;
    }

    @JSGetter
    public String getModelCode() {
        return modelCode;
    }

    @JSGetter
    public String getModelName() {
        return modelName;
    }

    @JSGetter
    public String getPlatform() {
        // A constant, so unlike the other device values it needs no setup.
        return "android";
    }

    @JSGetter
    public String getLanguage() {
        return language;
    }

    @JSGetter
    public String getType() {
        return type;
    }

}
