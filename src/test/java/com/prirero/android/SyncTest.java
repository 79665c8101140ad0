/*
 * One test walks the whole login flow in order. It types the sample code and refuses the terms,
 * then types it again and accepts. It waits for home and for the vibration the before-start link
 * causes. Finally it launches a second activity that must go straight to home. Each step relies on
 * the state the previous one left in the me document.
 */
package com.prirero.android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;

import com.prirero.android.models.MeDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Loading an event on the sync screen: refused terms, the event's before-start links, and the
 * last event resumed when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /*
     * The app keeps its Application in static fields, so one test JVM runs one Application: the
     * refusal, the activation and the restart follow each other in one test.
     */
    @Test
    public void refusedTermsGoBackThenTheEventLoadsWithItsBeforeStartsAndResumesAtRestart() {
        // Refusing the terms goes back to the login screen with nothing activated.
        PrireRoActivity activity = AppDriver.launch(null);
        AppDriver.typeCode(activity, StandIn.SAMPLE_CODE);
        LoginTest.refuseTerms(activity);
        // After the refusal the me document is either not cached at all or holds no events.
        assertTrue(MeDocument.getCachedMeDocument() == null || MeDocument.getCachedMeDocument().getEvents().isEmpty());

        // Accepted, the event loads and runs its before-start link (a vibration) before home.
        AppDriver.typeCode(activity, StandIn.SAMPLE_CODE);
        // The positive button of the dialog shown for the code is pressed; the call must report
        // true within its 20-second limit.
        assertTrue(AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE, 20000));
        assertNotNull(AppDriver.fragmentStack(activity).toString(), AppDriver.waitForFragment(activity, "home", 60000));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The before-start link's vibration lasts 1000 ms, which the shadow Vibrator records.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        // Started again, the app resumes the last event without the login screen.
        PrireRoActivity restarted = AppDriver.launch(null);
        Fragment home = AppDriver.waitForFragment(restarted, "home", 60000);
        assertNotNull(AppDriver.fragmentStack(restarted).toString(), home);
        assertNull(restarted.getFragmentManager().findFragmentByTag("login"));
        // The last event kept in the me document is the one the restart resumed.
        assertEquals("demo2026", MeDocument.getCachedMeDocument().getLastEvent().getEventId());
    }
}
