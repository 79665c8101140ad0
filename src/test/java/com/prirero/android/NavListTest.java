package com.prirero.android;

import android.app.Fragment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import com.prirero.android.fragments.FilterFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.prirero.android.NavHomeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens of the sample event, opened by their links: a list's
 * search and its filter screen, the "no data" placeholder, the agenda by day and the search
 * screen. Each test names its own instrumented package so it runs in a fresh sandbox (the app
 * keeps its event in static state).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavListTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /** The speakers list keeps the rows matching what the user types, and none for a word nobody matches. */
    @Test
    @Config(instrumentedPackages = "navtest.listSearch")
    public void listSearchKeepsOnlyMatchingRows() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment list = NavScreens.open(activity, "nav_speakers");
        AppDriver.screenshot(activity, new File("target/nav_speakers.png"));
        assertTrue(texts(list.getView()).containsAll(Arrays.asList("Gale Guest", "Sam Speaker")));

        SearchView search = (SearchView) AppDriver.findView(list.getView(), SearchView.class);
        // Passing submit false changes only the query text, so any change to the rows comes from
        // the list's own filtering after the pause.
        search.setQuery("talks", false);
        waitOutDebounce();
        List<String> texts = texts(list.getView());
        // Neither name contains "talks", so the match must come from another field of the row, and
        // Gale Guest's row lacks it.
        assertTrue(texts.toString(), texts.contains("Sam Speaker"));
        assertFalse(texts.toString(), texts.contains("Gale Guest"));

        // A query that matches nothing must empty the list rather than keep the previous result.
        search.setQuery("nobody here", false);
        waitOutDebounce();
        texts = texts(list.getView());
        assertFalse(texts.toString(), texts.contains("Sam Speaker"));
        assertFalse(texts.toString(), texts.contains("Gale Guest"));
    }

    /** A list whose source is empty shows its "no data" placeholder; the button runs the placeholder's events. */
    @Test
    @Config(instrumentedPackages = "navtest.placeholder")
    public void anEmptyListShowsItsPlaceholderWhoseButtonRunsItsEvents() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The inline ds is an enum with an empty source array under the nav_speakers id, so the
        // speakers screen opens with no rows.
        activity.runEvent("prirero://opennav?{\"_id\":\"nav_speakers\",\"ds\":{\"type\":\"enum\",\"source\":[]}}");
        Fragment list = AppDriver.waitForFragment(activity, "nav_speakers", 10000);
        // 1500 ms lets the list find its source empty and show the placeholder before the texts
        // are read.
        AppDriver.runFor(1500);
        AppDriver.screenshot(activity, new File("target/nav_speakers_empty.png"));

        List<String> texts = texts(list.getView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("No speakers yet", "Come back later.", "See the agenda")));
        // The placeholder button is found by id and clicked directly. Its events open
        // nav_sessions, which the wait below checks.
        Button button = (Button) list.getView().findViewById(R.id.no_data_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertNotNull(AppDriver.waitForFragment(activity, "nav_sessions", 10000));
    }

    /** The filter switch opens FilterFragment; a chosen company, saved on back, leaves only its rows. */
    @Test
    @Config(instrumentedPackages = "navtest.listFilter")
    public void aFilterChosenInTheFilterScreenFiltersTheList() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment list = NavScreens.open(activity, "nav_speakers");

        SwitchCompat filters = (SwitchCompat) list.getView().findViewById(R.id.switchForActionBar);
        // The switch gets a single ACTION_UP MotionEvent, built with zero times and coordinates,
        // instead of performClick. The test only needs it to open the filter screen.
        filters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The filter screen's tag is the list's nav id with "-filter" appended.
        Fragment filter = AppDriver.waitForFragment(activity, "nav_speakers-filter", 10000);
        assertTrue(filter instanceof FilterFragment);
        AppDriver.runFor(500);

        ExpandableListView choices = (ExpandableListView) filter.getView().findViewById(R.id.filters_list);
        // Group 0 is expanded first, since an ExpandableListView has child rows to search only for
        // expanded groups.
        choices.expandGroup(0);
        AppDriver.runFor(500);
        View talks = findTextView(choices, "Talks Inc");
        assertNotNull(talks);
        // getPositionForView maps the child row back to its flat position, which performItemClick
        // needs together with that position's id, as a real tap would supply.
        int position = choices.getPositionForView(talks);
        choices.performItemClick(talks, position, choices.getItemIdAtPosition(position));
        // Back leaves the filter screen with the choice made, and 2000 ms lets the list apply it
        // and redraw.
        activity.onBackPressed();
        AppDriver.runFor(2000);

        List<String> texts = texts(list.getView());
        assertTrue(texts.toString(), texts.contains("Sam Speaker"));
        assertFalse(texts.toString(), texts.contains("Gale Guest"));
        // The switch is looked up again after back so the check reads the view the list holds now;
        // it must show checked while a filter is active.
        filters = (SwitchCompat) list.getView().findViewById(R.id.switchForActionBar);
        assertTrue(filters.isChecked());
    }

    /** The agenda shows one page per day, titled by the day, with that day's sessions. */
    @Test
    @Config(instrumentedPackages = "navtest.sessions")
    public void agendaShowsSessionsByDay() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment sessions = NavScreens.open(activity, "nav_sessions");
        AppDriver.screenshot(activity, new File("target/nav_sessions.png"));

        ViewPager pager = (ViewPager) sessions.getView().findViewById(R.id.sessions_pager);
        // The sample agenda spans two days, so there are two pages, titled "1 June" and "2 June".
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("1 June", pager.getAdapter().getPageTitle(0));
        assertEquals("2 June", pager.getAdapter().getPageTitle(1));
        List<String> firstDay = texts(pager.getChildAt(0));
        assertTrue(firstDay.toString(), firstDay.containsAll(Arrays.asList("Opening keynote", "Hands-on workshop")));
        // Closing remarks must be absent from the first page, which shows that sessions are split
        // by day rather than listed on every page.
        assertFalse(firstDay.contains("Closing remarks"));
    }

    /** The search screen lists what the query finds among sessions and people. */
    @Test
    @Config(instrumentedPackages = "navtest.search")
    public void searchScreenShowsWhatTheQueryFinds() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment searchNav = NavScreens.open(activity, "nav_search");

        SearchView search = (SearchView) AppDriver.findView(searchNav.getView(), SearchView.class);
        // The query is submitted at once with true, so the test waits a plain 2000 ms instead of
        // going through waitOutDebounce.
        search.setQuery("keynote", true);
        AppDriver.runFor(2000);
        List<String> texts = texts(searchNav.getView());
        assertTrue(texts.toString(), texts.contains("Opening keynote"));
        assertFalse(texts.toString(), texts.contains("Closing remarks"));
    }

    /** A banner row shows each of its banners once, however often the list binds it. */
    @Test
    @Config(instrumentedPackages = "navtest.bannerRow")
    public void aBannerRowShowsEachBannerOnce() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The inline nav renders rows as banner_row. Its mapping's images value is the text of a
        // JSON array holding two URLs built on the {{event_database_url}} placeholder, and the
        // source has one row. So one banner row with two banners is expected.
        activity.runEvent("prirero://opennav?{\"_id\":\"nav_banners\",\"fp_type\":\"nav\",\"navtype\":\"list_nav\","
                + "\"render\":{\"navtype\":\"banner_row\",\"mapping\":{\"images\":"
                + "\"[\\\"{{event_database_url}}/p_speaker/photo.png\\\",\\\"{{event_database_url}}/p_speaker/photo.png\\\"]\"}},"
                + "\"ds\":{\"type\":\"enum\",\"source\":[{\"images\":[\"sam\",\"gale\"]}]}}");
        Fragment list = AppDriver.waitForFragment(activity, "nav_banners", 10000);
        AppDriver.runFor(1500);
        ViewFlipper banners = (ViewFlipper) AppDriver.findView(list.getView(), ViewFlipper.class);
        assertEquals(2, banners.getChildCount());

        StickyListHeadersListView rows = (StickyListHeadersListView) list.getView().findViewById(R.id.list);
        ((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        AppDriver.runFor(1500);
        assertEquals(2, ((ViewFlipper) AppDriver.findView(list.getView(), ViewFlipper.class)).getChildCount());
    }

    /**
     * The list filters once typing has paused for 500 ms of the looper's clock, then lays its
     * rows out on the next frame.
     */
    private static void waitOutDebounce() {
        // 600 ms passes the 500 ms pause so the filter fires. The run, the second idle and the
        // last run then let the filtered rows reach the view, alternating the looper's clock with
        // AppDriver's loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AppDriver.runFor(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        AppDriver.runFor(500);
    }

    /**
     * Unlike findText in NavHomeTest, this ignores visibility. It returns the first TextView in
     * depth-first order whose text equals text, or null.
     */
    private static View findTextView(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = findTextView(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
