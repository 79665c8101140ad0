/*
 * Drives the app's login flow through Robolectric. Each test launches PrireRoActivity through
 * AppDriver, then moves the looper forward in short slices and polls for the next fragment, pager
 * or dialog it expects. If that item never appears before the deadline, the test fails with an
 * AssertionError. The server behind the StandIn rule provides the directory service, whose outbox
 * the mail tests read over HTTP. Every activation path ends in refuseTerms, which also checks that
 * refusing the terms leaves no "sync" fragment behind.
 */
package com.prirero.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login pager from the app's start: the server's login configuration (or the bundled one
 * offline), codes, e-mail addresses, the form pages and activation links.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * As a JUnit rule, StandIn is prepared before each test and released after it, so no test sees
     * another test's outbox or server state.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void loginPagerShowsTheServersPagesAndTheBundledOnesOffline() {
        PrireRoActivity activity = AppDriver.launch(null);
        ViewPager pager = waitForPager(activity);
        // Online, the adapter has four pages, indexed 0 to 3. The later tests select index 2 for
        // third-party login and index 3 for public registration.
        assertEquals(4, pager.getAdapter().getCount());
        List<String> texts = AppDriver.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Welcome") && texts.contains("Scan a code"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next launch run without a connection, and the pager is
        // then expected to hold a single page.
        shadowOf(cm).setActiveNetworkInfo(null);
        PrireRoActivity offline = AppDriver.launch(null);
        pager = waitForPager(offline);
        assertEquals(1, pager.getAdapter().getCount());
        texts = AppDriver.visibleTexts(offline);
        assertTrue(texts.toString(), texts.contains("Enter the activation code of your event, or the e-mail address you were invited with."));
    }

    @Test
    public void emptyOrWrongCodeActivatesNothing() {
        PrireRoActivity activity = AppDriver.launch(null);
        // An empty code must start nothing: after one second of looper time there is neither a
        // "sync" fragment nor any dialog.
        AppDriver.typeCode(activity, "");
        AppDriver.runFor(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag("sync"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppDriver.typeCode(activity, "XYZ999");
        // Passing null as the previous dialog accepts any showing dialog, because the empty-code
        // step above proved that none existed yet.
        AlertDialog dialog = waitForDialog(null, 20000);
        assertEquals("The activation code is not valid (Error 1118).", shadowOf(dialog).getMessage().toString());
        // Confirming the error must return to the "login" fragment so the user can enter another
        // code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(AppDriver.waitForFragment(activity, "login", 10000));
    }

    @Test
    public void eMailAddressRequestsTheInvitationMail() throws Exception {
        PrireRoActivity activity = AppDriver.launch(null);
        AppDriver.typeCode(activity, "dana@example.com");
        AlertDialog dialog = waitForDialog(null, 20000);
        assertEquals("Check your e-mail", shadowOf(dialog).getTitle().toString());
        // The outbox is read as plain text from the directory service URL. It must contain both
        // the typed address and an invitationToken parameter.
        String outbox = get(mStandIn.server().getDirectoryServiceUrl() + "outbox");
        assertTrue(outbox, outbox.contains("dana@example.com") && outbox.contains("invitationToken="));
    }

    @Test
    public void thirdPartyLoginInstallsTheAccountsInvitation() {
        PrireRoActivity activity = AppDriver.launch(null);
        // The extra half second lets the pager settle on its new page before clickText searches
        // the window for the button.
        waitForPager(activity).setCurrentItem(2);
        AppDriver.runFor(500);
        clickText(activity, "Sample SSO");
        Fragment form = AppDriver.waitForFragment(activity, "tpl", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), form);
        // The fields are found by their position in form_layout, first the user name and then the
        // password. Reordering that layout would put the text into the wrong fields.
        ViewGroup fields = (ViewGroup) form.getView().findViewById(R.id.form_layout);
        ((EditText) fields.getChildAt(0)).setText("dana");
        ((EditText) fields.getChildAt(1)).setText("demo");
        // Sending goes straight to the fragment's options-menu handler with a RoboMenuItem
        // carrying the send id, rather than through a toolbar click.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));

        // Dana's one invitation is installed straight away: its code reaches the node's terms.
        refuseTerms(activity);
    }

    @Test
    public void publicLoginSendsTheInvitationMail() throws Exception {
        PrireRoActivity activity = AppDriver.launch(null);
        waitForPager(activity).setCurrentItem(3);
        AppDriver.runFor(500);
        clickText(activity, "Public registration");
        Fragment form = AppDriver.waitForFragment(activity, "tpl", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), form);
        ViewGroup fields = (ViewGroup) form.getView().findViewById(R.id.form_layout);
        ((EditText) fields.getChildAt(0)).setText("gale@example.com");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));

        AlertDialog dialog = waitForDialog(null, 20000);
        assertEquals("Check your e-mail", shadowOf(dialog).getTitle().toString());
        assertTrue(get(mStandIn.server().getDirectoryServiceUrl() + "outbox").contains("gale@example.com"));
    }

    @Test
    public void scanningAnActivationQrCodeActivatesItsEvent() throws Exception {
        // Granted before launch, because the scan fragment opened below is then given a camera
        // preview to feed frames into.
        AppDriver.allowCamera();
        PrireRoActivity activity = AppDriver.launch(null);
        waitForPager(activity);
        clickText(activity, "Scan a code");
        Fragment scan = AppDriver.waitForFragment(activity, "activation_scan", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), scan);
        AppDriver.runFor(500);
        assertEquals("Scan a code", String.valueOf(activity.getSupportActionBar().getTitle()));

        Camera camera = AppDriver.startCameraPreview(scan);
        String scheme = activity.getString(R.string.app_activation_scheme);
        // The frame encodes the same act link that the launch-intent test passes. Building it from
        // the app's scheme resource keeps this test in step if that string changes.
        shadowOf(camera).invokePreviewCallback(AppDriver.qrFrame(camera, scheme + "://act?" + StandIn.SAMPLE_CODE));
        refuseTerms(activity);
    }

    @Test
    public void activationLinkInTheLaunchIntentActivatesItsEvent() {
        PrireRoActivity activity = AppDriver.launch("prireroapp://act?" + StandIn.SAMPLE_CODE);
        assertNotNull(AppDriver.waitForFragment(activity, "sync", 10000));
        refuseTerms(activity);
    }

    /**
     * The sample event's terms show once its code reached the node; refusing them leaves nothing
     * activated and goes back to the login screen.
     */
    static void refuseTerms(PrireRoActivity activity) {
        // Other dialogs can show before the terms dialog. Each pass waits up to 30 seconds for a
        // dialog newer than the last one seen, stopping once the title matches.
        AlertDialog terms = waitForDialog(null, 30000);
        while (!"Terms of use".equals(String.valueOf(shadowOf(terms).getTitle()))) {
            terms = waitForDialog(terms, 30000);
        }
        // The negative button is the refusal. Afterwards the login screen must return and no
        // "sync" fragment may remain.
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(AppDriver.fragmentStack(activity).toString(), AppDriver.waitForFragment(activity, "login", 10000));
        assertNull(activity.getFragmentManager().findFragmentByTag("sync"));
    }

    // ---- helpers shared by the login, events list and sync tests ----

    static ViewPager waitForPager(PrireRoActivity activity) {
        Fragment login = AppDriver.waitForFragment(activity, "login", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), login);
        // The deadline is 20 seconds of wall-clock time, checked between 100 ms looper slices. The
        // pager only counts once its adapter is set, and the further 300 ms lets its pages be
        // built before callers count or select them.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
            ViewPager pager = (ViewPager) AppDriver.findView(login.getView(), ViewPager.class);
            if (pager != null && pager.getAdapter() != null) {
                AppDriver.runFor(300);
                return pager;
            }
        }
        throw new AssertionError("no login pager");
    }

    /**
     * The newest showing alert dialog other than the given one, once one shows.
     */
    static AlertDialog waitForDialog(AlertDialog previous, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppDriver.runFor(100);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The identity check against previous skips a dialog that was already handled.
            // isShowing skips one that was dismissed but is still reported as the latest.
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog");
    }

    static void clickText(PrireRoActivity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + AppDriver.visibleTexts(activity), view);
        view.performClick();
        AppDriver.runFor(500);
    }

    static View findText(View root, String text) {
        // A match needs the exact full text on a Button or on a clickable view, so plain labels
        // with the same wording are passed over.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && (root instanceof Button || root.isClickable())) {
            return root;
        }
        // The search is depth-first and follows child order, returning the first match. If two
        // clickable views shared a text, the earlier one in the tree would be clicked.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // With the \A delimiter the scanner's only token is the whole stream. An empty
            // response would make next() throw NoSuchElementException instead of returning an
            // empty string.
            return scanner.useDelimiter("\\A").next();
        }
    }

}
