package com.prirero.android;

import android.app.Fragment;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prirero.android.models.MeDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = StandIn.start();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static void typeCode(PrireRoActivity activity, String code) {
        Fragment login = AppDriver.waitForFragment(activity, "login", 10000);
        assertNotNull(login);
        AppDriver.runFor(500);
        EditText field = (EditText) AppDriver.findView(login.getView(), EditText.class);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void typingTheSampleCodeLoadsTheEventHome() throws Exception {
        PrireRoActivity activity = AppDriver.launch(null);
        typeCode(activity, StandIn.SAMPLE_CODE);
        // The sample event asks to accept its terms first
        assertTrue(AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE, 20000));

        Fragment home = AppDriver.waitForFragment(activity, "home", 60000);
        assertNotNull("home shown; fragments: " + AppDriver.fragmentStack(activity), home);
        assertEquals("demo2026", MeDocument.getMeDocument().getLastEvent().getEventId());
    }
}
