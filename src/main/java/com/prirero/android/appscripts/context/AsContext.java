/*
 * Root script context: reports a shared environment name and creates the event, app and device
 * child objects through the object factory. Each child is created on first access and cached in
 * its field, so later reads return the same object. Each context keeps its own children, while the
 * environment string is static and shared by all instances.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.utils.AsObjectFactory;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.annotations.JSGetter;

public class AsContext extends AsScriptableObject {

    public static String environment = "mobileapp";

    /**
     * Public fields: setting one to null makes the next getter create a fresh child.
     */
    public AsEvent event;
    public AsApp app;
    public AsDevice device;

    private static final long serialVersionUID = 4437013584870366943L;

    @JSGetter
    public String getEnv() {
        return environment;
    }

    @JSGetter
    public AsEvent getEvent() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (event == null) {
            // Created with this context as parent; factory reflection failures reach the script as
            // the declared exceptions.
            event = AsObjectFactory.newObject(this, AsEvent.class);
        }
        return event;
    }

    @JSGetter
    public AsApp getApp() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (app == null) {
            app = AsObjectFactory.newObject(this, AsApp.class);
        }
        return app;
    }

    @JSGetter
    public AsDevice getDevice() throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (device == null) {
            device = AsObjectFactory.newObject(this, AsDevice.class);
        }
        return device;
    }

}
