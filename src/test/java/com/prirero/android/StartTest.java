/*
 * Launches the app with a null uri and checks that the login fragment appears within 10 seconds,
 * as a LoginFragment whose view sits directly in the fullscreen container.
 */
package com.prirero.android;

import android.app.Fragment;

import com.prirero.android.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAnEventTheLauncherShowsTheLoginScreen() {
        PrireRoActivity activity = AppDriver.launch(null);
        Fragment login = AppDriver.waitForFragment(activity, "login", 10000);

        assertTrue(login instanceof LoginFragment);
        // The parent of the fragment's root view must be the fullscreen container itself.
        assertEquals(R.id.fullscreen_container, ((android.view.View) login.getView().getParent()).getId());
    }
}
