package com.prirero.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.common.io.CharStreams;
import com.prirero.android.ui.elements.PrireRoWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web page screen, the carousel and the alert dialog of the sample event, run from
 * their links. Each test names its own instrumented package so it runs in a fresh sandbox (the
 * app keeps its event in static state).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavPageTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /** The venue page loads its local-database URL, and the page's requests to it are answered from the event database. */
    @Test
    @Config(instrumentedPackages = "navtest.webPage")
    public void webPageLoadsAndItsLocalRequestsAreAnsweredFromTheEventDatabase() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment venue = NavScreens.open(activity, "nav_venue");

        PrireRoWebView webView = (PrireRoWebView) AppDriver.findView(venue.getView(), PrireRoWebView.class);
        assertNotNull(webView);
        // The shadow records the URL the screen loaded; only its ending is checked here.
        String url = shadowOf((WebView) webView).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/nav_venue/venue.html"));

        // Asking the client to intercept the page's own URL must return the HTML itself from the
        // event database, not leave the request to the network.
        String page = read(shadowOf((WebView) webView).getWebViewClient().shouldInterceptRequest(webView, url));
        assertTrue(page, page.contains("<html"));
        String base = url.substring(0, url.indexOf("/nav_venue/"));
        String doc = read(shadowOf((WebView) webView).getWebViewClient().shouldInterceptRequest(webView, base + "/s_keynote"));
        assertTrue(doc, doc.contains("Opening keynote"));
    }

    /** The prirero://alert link shows its title, message and buttons; a button runs its target. */
    @Test
    @Config(instrumentedPackages = "navtest.alert")
    public void alertShowsItsTextsAndAButtonRunsItsTarget() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // Two buttons: "No" with no target, and "Agenda" whose target is an opennav event escaped
        // inside the JSON. The test expects "No" on the negative slot and "Agenda" on the positive
        // one.
        activity.runEvent("prirero://alert?{\"title\":\"Session full\",\"message\":\"See the agenda?\","
                + "\"buttons\":[{\"title\":\"No\"},{\"title\":\"Agenda\",\"target\":\"prirero://opennav?{\\\"_id\\\":\\\"nav_sessions\\\"}\"}]}");
        AppDriver.runFor(1000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Session full", shadowOf(dialog).getTitle().toString());
        assertEquals("See the agenda?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // pressDialogButton returns true once it has pressed the positive button within 2000 ms.
        assertTrue(AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE, 2000));
        assertNotNull(AppDriver.waitForFragment(activity, "nav_sessions", 10000));
    }

    /** The carousel pages its rows; only a tap on the last page runs last_page_tap (opens the agenda). */
    @Test
    @Config(instrumentedPackages = "navtest.carousel")
    public void carouselPagesItsRowsAndATapOnTheLastPageRunsItsEvent() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment carousel = NavScreens.open(activity, "nav_carousel");
        ViewPager pager = (ViewPager) AppDriver.findView(carousel.getView(), ViewPager.class);
        // The carousel has two rows, so two pages, and it starts on the first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Pages are found by their title caption, not by index, since a ViewPager's child order
        // need not follow page order.
        View first = page(pager, "Main hall");
        assertEquals("Day 1", shownText(first, R.id.caption_top));
        assertEquals("Opening keynote", shownText(first, R.id.caption_golden));
        assertEquals("9:00", shownText(first, R.id.caption_bottom));
        // A tap on the first page's image must not open the agenda, so nav_sessions stays absent
        // after a second.
        first.findViewById(R.id.image).performClick();
        AppDriver.runFor(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag("nav_sessions"));

        // Passing smoothScroll false makes page 1 current at once, without a scroll to wait out.
        pager.setCurrentItem(1, false);
        AppDriver.runFor(500);
        View last = page(pager, "Garden");
        assertEquals("Networking lunch", shownText(last, R.id.caption_golden));
        last.findViewById(R.id.image).performClick();
        assertNotNull(AppDriver.waitForFragment(activity, "nav_sessions", 10000));
    }

    /**
     * Returns the child page whose visible title equals title, or throws an AssertionError naming
     * it. Only pages the pager has already created as children can match.
     */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (title.equals(shownText(page, R.id.title))) {
                return page;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /**
     * Fails unless the caption is VISIBLE, so a hidden caption with leftover text cannot pass.
     */
    private static String shownText(View page, int id) {
        TextView text = (TextView) page.findViewById(id);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    /**
     * Asserts a response with a body, then reads the whole body as UTF-8 text with Guava's
     * CharStreams.
     */
    private static String read(WebResourceResponse response) throws Exception {
        assertNotNull(response);
        assertNotNull(response.getData());
        return CharStreams.toString(new InputStreamReader(response.getData(), "UTF-8"));
    }
}
