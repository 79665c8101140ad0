/*
 * Drives the sample event through AppDriver and NavScreens, then checks the shown fragments by
 * walking their view trees. texts gathers every visible non-empty label, and clickText finds a
 * label, climbs to the nearest ancestor with a click listener and clicks it. Each test starts from
 * activateSampleEvent and looks up fragments by tag: "home", "spotman", or the opened nav's id.
 * Time moves forward only through AppDriver.runFor and the main looper's shadow. So every step
 * that starts an animation or a load is followed by a wait before the next assertion.
 */
package com.prirero.android;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirero.android.fragments.BlocksNavFragment;
import com.prirero.android.fragments.EnumNavFragment;
import com.prirero.android.fragments.ListNavFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The event's homes and the side menu, opened as the app opens them on the
 * sample event, and going back from a screen. Each test names its own instrumented package so it
 * runs in a fresh sandbox (the app keeps its event in static state).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavHomeTest {

    /**
     * JUnit applies this rule around each test method of the class.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    /** The sample event (no home-blocks manifest entry) starts on the enum home; a row tap runs its link. */
    @Test
    @Config(instrumentedPackages = "navtest.enumHomeShowsItsRowsAndARowOpensItsNav")
    public void enumHomeShowsItsRowsAndARowOpensItsNav() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The start screen is found by the tag "home", not by the "nav_home" id, which the blocks
        // test opens as a separate BlocksNavFragment.
        Fragment home = activity.getFragmentManager().findFragmentByTag("home");
        assertTrue(home instanceof EnumNavFragment);
        AppDriver.screenshot(activity, new File("target/nav_home1.png"));
        List<String> texts = texts(home.getView());
        // The failure message is the whole text list, so a missing row shows what was drawn
        // instead.
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Demo Conference 2026", "Agenda", "Speakers", "Search", "Venue")));

        // The "Speakers" label has no listener of its own, so clickText clicks the row that owns
        // it and then runs the app for 500 ms.
        clickText(home.getView(), "Speakers");
        // waitForFragment gives back the fragment tagged with the nav id within the timeout, or
        // null; instanceof on null is false, so nothing opening fails here too.
        assertTrue(AppDriver.waitForFragment(activity, "nav_speakers", 10000) instanceof ListNavFragment);
    }

    /** The blocks home shows its text, list, list-row, banner, image and slider blocks. */
    @Test
    @Config(instrumentedPackages = "navtest.blocksHomeShowsItsBlocksAndABlockTapRunsItsAction")
    public void blocksHomeShowsItsBlocksAndABlockTapRunsItsAction() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // NavScreens.open throws an AssertionError when the screen never appears, so no null check
        // is needed before instanceof.
        Fragment blocks = NavScreens.open(activity, "nav_home");
        assertTrue(blocks instanceof BlocksNavFragment);
        AppDriver.screenshot(activity, new File("target/nav_home.png"));
        List<String> texts = texts(blocks.getView());
        // Each expected text is checked on its own so the message names the one missing, e.g.
        // "Garden in [...]" when the slider's second caption is absent.
        for (String expected : new String[] {"Demo Conference 2026", "Welcome to Demo Conference 2026", "News", "Wi-Fi",
                "All speakers", "Agenda", "4 sessions", "Main hall", "Garden", "Venue"}) {
            assertTrue(expected + " in " + texts, texts.contains(expected));
        }

        clickText(blocks.getView(), "All speakers");
        assertNotNull(AppDriver.waitForFragment(activity, "nav_speakers", 10000));
    }

    /** The side menu lists the spotman rows; a row tap opens its nav and closes the menu. */
    @Test
    @Config(instrumentedPackages = "navtest.sideMenuRowsOpenTheirNavs")
    public void sideMenuRowsOpenTheirNavs() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The side menu is a fragment tagged "spotman", already created with the activity, so its
        // rows can be read before the drawer is opened.
        Fragment menu = activity.getFragmentManager().findFragmentByTag("spotman");
        List<String> texts = texts(menu.getView());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Home", "Classic home", "Agenda", "Speakers", "Photos")));

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened with animate false so the drawer is fully open at once; the 500 ms run then lets
        // the menu settle before the click.
        drawer.openDrawer(GravityCompat.START, false);
        AppDriver.runFor(500);
        clickText(menu.getView(), "Photos");
        Fragment carousel = AppDriver.waitForFragment(activity, "nav_carousel", 10000);
        assertNotNull(carousel);
        // the host draws frames: the drawer's slide settles in computeScroll
        for (int frame = 0; frame < 60; frame++) {
            // 60 frames of 16 ms cover just under a second; each frame advances the looper and
            // then calls computeScroll so the drawer's closing slide moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // The screen is already open, so the check is that the click also closed the menu.
        assertFalse("the menu closes over the opened screen", activity.isNavDrawerOpen());
        AppDriver.runFor(1000);
        // The carousel's texts are read only after a further second, once its content has had time
        // to load.
        assertTrue(texts(carousel.getView()).contains("Opening keynote"));
    }

    /** Back from a screen returns to the home under it; the screen's own toolbar stands in for the action bar until then. */
    @Test
    @Config(instrumentedPackages = "navtest.backFromAScreenReturnsHome")
    public void backFromAScreenReturnsHome() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The home shows the activity's action bar, the speakers screen hides it, and the test
        // checks that back shows it again.
        assertTrue(activity.getSupportActionBar().isShowing());
        NavScreens.open(activity, "nav_speakers");
        AppDriver.screenshot(activity, new File("target/nav_speakers_toolbar.png"));
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.onBackPressed();
        // The screen leaves with a fade that runs on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppDriver.runFor(500);
        // No back stack entries and no "nav_speakers" fragment mean the screen was removed, not
        // just covered, and the home is on top again.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertNull(activity.getFragmentManager().findFragmentByTag("nav_speakers"));
        assertEquals(activity.getFragmentManager().findFragmentByTag("home"), activity.getTopFragment());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The back press must have been used by the screen, not passed on to close the activity.
        assertFalse(activity.isFinishing());
    }

    /**
     * Collects the non-empty text of every visible TextView under view, depth first in child
     * order. A view that is not VISIBLE drops its whole subtree, so hidden rows never show up.
     * Buttons and other TextView subclasses count too, and a hidden root gives an empty list,
     * never null.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks the nearest clickable view holding a shown text view with the text. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text, view);
        // The first ancestor with a click listener gets the click, the same as a tap on the label
        // inside a row would.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The 500 ms run lets the event the click started begin before the caller waits for its
        // result.
        AppDriver.runFor(500);
    }

    /**
     * Returns the first visible TextView, depth first, whose text equals text, or null.
     * contentEquals compares characters, so styled text also matches, and hidden subtrees are
     * skipped as in texts.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
