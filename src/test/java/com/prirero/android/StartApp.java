/*
 * A runner rather than a check: it reads the ds, uri and seconds system properties and applies the
 * override before the launch. It then runs the app for the given time and prints what AppDriver
 * reports about the screen.
 */
package com.prirero.android;

import android.preference.PreferenceManager;

import com.prirero.android.api.DirectoryService;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start example (see README): launches the app as its launcher would, with the intent URI of
 * the "uri" property if one is given and the directory-service override of the "ds" property, lets it run for "seconds" (default 10), prints the fragment
 * stack and the visible texts and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String ds = System.getProperty("ds");
        // An empty ds counts as absent, so the stored override preferences are then left
        // untouched.
        if (ds != null && !ds.isEmpty()) {
            // What the app settings screen does with the directory-service override
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(PreferenceKeys.DS_OVERRIDE_ENABLED, true)
                    .putString(PreferenceKeys.LAST_DS_OVERRIDE_URL, ds).commit();
            // The stored preferences and the live DirectoryService value are set together, so the
            // launch below already uses ds.
            DirectoryService.setCustomDsUrl(ds);
        }
        // When the uri property is not set, null is passed to AppDriver.launch as is.
        PrireRoActivity activity = AppDriver.launch(System.getProperty("uri"));
        // seconds must be a whole number: a non-numeric value throws NumberFormatException before
        // anything is printed; the default of 10 gives 10000 ms.
        AppDriver.runFor(Long.parseLong(System.getProperty("seconds", "10")) * 1000);

        System.out.println("Fragments: " + AppDriver.fragmentStack(activity));
        System.out.println("Texts on screen:");
        for (String text : AppDriver.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        File png = AppDriver.screenshot(activity, new File("target/screenshot.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
