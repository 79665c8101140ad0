/*
 * Loads the demo/greet script as a data source with a name parameter and checks the result. It
 * must yield no error and exactly one row, whose title is built from the module it requires and
 * the passed name.
 */
package com.prirero.android;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * require() loads a CommonJS module from the app scripts document; the script's result reaches its data source.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScriptsRequireTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void requiredModuleShapesTheRowsOfAScriptDataSource() throws Exception {
        AppDriver.activateSampleEvent();

        AppScriptsTest.Rows rows = AppScriptsTest.loadScript("demo/greet",
                Collections.<String, Object>singletonMap("name", "Ada"));

        assertFalse(rows.error);
        assertEquals(1, rows.items.size());
        assertEquals("Welcome, Ada!", rows.items.get(0).get("title"));
    }
}
