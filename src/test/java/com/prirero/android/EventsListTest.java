/*
 * Walks the events list through one ordered scenario on a single installed event. An invitation
 * link adds an account and installs its invitation. The list then shows the event and the
 * invitation, refuses the event's code again, reopens the event, closes on the back key, deletes
 * the account, keeps a removal confirmation across a recreate, and finally removes the event.
 * Activity lifecycle callbacks record the invitations tab index and the latest created activity,
 * which the steps read later. The helpers search view trees by exact text and use reflection to
 * reach private fields and menu items.
 */
package com.prirero.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirero.android.helpers.AppHelper;
import com.prirero.android.models.MeDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The installed events and invitations list: an invitation e-mail's link adds its account and
 * installs its one invitation; the list then shows the installed event and the invitation, opens
 * the event, refuses its code again, manages the account and removes the event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsListTest {

    /**
     * The sample event's title. It is counted twice in the whole list, once for the installed row
     * and once for the invitation, and once in the installed page alone.
     */
    private static final String TITLE = "Demo Conference 2026";

    /**
     * Supplies the server whose directory service URL the invitation link is built on.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    /*
     * One activation per test JVM: the app keeps its Application in static fields, so the steps of
     * the list run one after the other on the one installed event.
     */
    @Test
    public void invitationLinkInstallsTheEventThatTheListOpensAndRemoves() throws Exception {
        // The link stores dana's e-mail account, whose one invitation is installed at once
        // from the list's invitations tab.
        final int[] tab = {-1};
        // One-element arrays let the anonymous callbacks hand results back to the test. created[0]
        // is overwritten on every activity creation, so after a recreate it holds the new
        // activity.
        final Activity[] created = {null};
        // Registered before launch, so the first activity's creation is seen too.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new AppHelper.ActivityVisibleListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                created[0] = activity;
                // The false argument limits the callbacks to the activity's own fragments, without
                // nested child fragments.
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle state) {
                        // Records the pager's current page when the list's view is built. The test
                        // later expects page 1, the invitations tab.
                        if ("events".equals(fragment.getTag())) {
                            tab[0] = ((ViewPager) view.findViewById(R.id.viewpager)).getCurrentItem();
                        }
                    }
                }, false);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });
        // Starts the app through the invitation link, which carries the account's e-mail and token
        // as query parameters.
        PrireRoActivity activity = AppDriver.launch(mStandIn.server().getDirectoryServiceUrl()
                + "invite?email=dana@example.com&invitationToken=tok-dana-demo");
        // Accepts the dialog the link raises, waiting up to 30 s. pressDialogButton reports
        // whether a button was pressed.
        assertTrue(AppDriver.fragmentStack(activity).toString(), AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE, 30000));
        assertNotNull(AppDriver.fragmentStack(activity).toString(), AppDriver.waitForFragment(activity, "home", 60000));
        // The link's account is now stored in the cached MeDocument.
        assertNotNull(MeDocument.getCachedMeDocument().getAccounts().get("dana@example.com"));
        assertEquals(1, tab[0]);

        // The installed event and dana's invitation are listed.
        Fragment events = openList(activity);
        waitForText(events, TITLE, 2);
        // "Past events" appears exactly once, as a section of the list.
        waitForText(events, "Past events", 1);

        // The list's login screen refuses the installed event's code.
        invokeMenuItem(events, "addEventButton");
        AppDriver.typeCode(activity, StandIn.SAMPLE_CODE);
        // The installed event's code must be refused, with the message below.
        AlertDialog dialog = LoginTest.waitForDialog(null, 10000);
        assertEquals("This event is already activated on this device", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runFor(500);
        // Back leaves the login screen and returns to the list.
        activity.onBackPressed();

        // Tapping the active event goes back to it.
        events = AppDriver.waitForFragment(activity, "events", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), events);
        // Clicks the row that contains the title, not the text view itself.
        rowOf(waitForText(events, TITLE, 2)).performClick();
        AppDriver.runFor(1000);
        // Opening the active event removes the list and shows the event's home.
        assertNull(AppDriver.fragmentStack(activity).toString(), activity.getFragmentManager().findFragmentByTag("events"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("home"));

        // The back key closes the list opened over the event's home.
        openList(activity);
        AppDriver.runFor(500);
        // A back press is delivered as a down event followed by an up event, as the hardware key
        // sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.runFor(1000);
        assertNull(AppDriver.fragmentStack(activity).toString(), activity.getFragmentManager().findFragmentByTag("events"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("home"));

        // The accounts screen deletes dana's account.
        events = openList(activity);
        invokeMenuItem(events, "accountsButton");
        Fragment accounts = AppDriver.waitForFragment(activity, "accounts", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), accounts);
        // Deleting needs a confirmation, and accepting it must leave no accounts.
        accounts.getView().findViewById(R.id.trash_img).performClick();
        LoginTest.waitForDialog(dialog, 10000).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.runFor(500);
        assertTrue(MeDocument.getCachedMeDocument().getAccounts().isEmpty());
        activity.onBackPressed();
        AppDriver.runFor(1000);

        // The removal's confirmation stays open when the screen turns, and is cancelled.
        events = AppDriver.waitForFragment(activity, "events", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), events);
        // Reaches the installed-events page through the private fields mView and
        // mInstalledEventsPage. In that page the title shows once.
        Fragment installedPage = (Fragment) field(field(events, "mView"), "mInstalledEventsPage");
        rowOf(waitForText(installedPage, TITLE, 1)).performLongClick();
        AlertDialog turned = LoginTest.waitForDialog(null, 10000);
        // Recreating rebuilds the activity. The confirmation must be shown again, and cancelling
        // it keeps the event.
        activity.recreate();
        LoginTest.waitForDialog(turned, 10000).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The recreate made a new activity, which the creation callback captured.
        activity = (PrireRoActivity) created[0];

        // Removing the installed event empties the list.
        events = AppDriver.waitForFragment(activity, "events", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), events);
        installedPage = (Fragment) field(field(events, "mView"), "mInstalledEventsPage");
        View installed = waitForText(installedPage, TITLE, 1);
        rowOf(installed).performLongClick();
        // Keeps the page's root view, because the row's own views leave the tree when the row is
        // dropped.
        installed = installedPage.getView();
        AlertDialog confirm = LoginTest.waitForDialog(turned, 10000);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 30 s until no view under the page shows the title.
        long end = System.currentTimeMillis() + 30000;
        while (countTexts(installed, TITLE) > 0 && System.currentTimeMillis() < end) {
            // The list drops the row on its next layout pass, a frame later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            AppDriver.runFor(200);
        }
        assertEquals(textsOf(installed).toString(), 0, countTexts(installed, TITLE));
        // The removal ends with a "Deleted" toast, no events in MeDocument, and no home fragment,
        // since the removed event was the active one.
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(MeDocument.getCachedMeDocument().getEvents().isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("home"));
    }

    private static Fragment openList(PrireRoActivity activity) {
        // Opens the list by running its app event and waits up to 10 s for the fragment tagged
        // "events".
        activity.runEvent("prirero://openeventslist");
        Fragment events = AppDriver.waitForFragment(activity, "events", 10000);
        assertNotNull(AppDriver.fragmentStack(activity).toString(), events);
        return events;
    }

    /** Runs the loopers until the text shows the given number of times under the fragment. */
    private static TextView waitForText(Fragment fragment, String text, int count) {
        // Runs the app before each check. The fragment's view may still be null early on, and that
        // only counts as not found yet.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            if (fragment.getView() != null && countTexts(fragment.getView(), text) >= count) {
                // Returns the first matching view once at least count matches exist.
                return findTextView(fragment.getView(), text);
            }
        }
        throw new AssertionError("no " + count + " x " + text + " in " + textsOf(fragment.getView()));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain, so private fields declared in a superclass are found too.
        // Throws NoSuchFieldException when no class declares the name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int countTexts(View view, String text) {
        // The root counts as well as its descendants, and only exact whole-text matches count.
        int count = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return count;
    }

    private static TextView findTextView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findTextView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every TextView's text in depth-first order, for failure messages.
     */
    private static java.util.List<String> textsOf(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The list row holding the view: its nearest clickable ancestor. */
    private static View rowOf(View view) {
        View row = view;
        // Climbs parent by parent until a view has a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps one of the list's menu items, as the action bar does. */
    private static void invokeMenuItem(Fragment events, String field) throws Exception {
        // Looks only at the fragment's own class, unlike field, which also searches superclasses.
        Field itemField = events.getClass().getDeclaredField(field);
        itemField.setAccessible(true);
        MenuItem item = (MenuItem) itemField.get(events);
        // Calls the public no-argument "invoke" method of the item's runtime class through
        // reflection.
        item.getClass().getMethod("invoke").invoke(item);
        AppDriver.runFor(1000);
    }
}
