/*
 * Read-only script properties describing the app: build date, theme and version are read from the
 * inherited mApp object, while the type comes from a reassignable static field.
 */
package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;

import org.mozilla.javascript.annotations.JSGetter;

public class AsApp extends AsScriptableObject {

    /**
     * Static and public, so a change applies to every instance.
     */
    public static String type = "pod";

    private static final long serialVersionUID = -4195052178384986295L;

    @JSGetter
    public String getBuildDate() {
        return mApp.getAppBuildDate();
    }

    @JSGetter
    public String getTheme() {
        return mApp.getAppBranding();
    }

    @JSGetter
    public String getType() {
        return type;
    }

    @JSGetter
    public String getVersion() {
        return mApp.getAppVersion();
    }

}
