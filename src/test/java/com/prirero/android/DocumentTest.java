package com.prirero.android;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdf.Annotation;
import com.artifex.mupdf.MuPDFPageView;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.prirero.android.fragments.DocumentNavFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sample event's PDF nav (nav_document, its slides.pdf attachment of three pages) opened as
 * the side menu's link does, against the stand-in server.
 *
 * Each test runs in a sandbox of its own (a distinct, unused instrumentedPackages entry), as in a
 * fresh app process: the app keeps its Application in static fields (ActivateEventTask.mApp and
 * others), which a second activation in the same class loader would find stale.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("unchecked")
public class DocumentTest {

    /**
     * The rule supplies the server; its directory service URL is the base from which the
     * live-slide session URLs are built.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    @Config(instrumentedPackages = "documenttest.open")
    public void openingThePdfNavShowsItsFirstPage() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // An empty tail opens the nav with only its _id, so the document opens on its first page.
        DocumentNavFragment document = openDocument(activity, "");

        // The label reads current page over page count, one-based, while getPage() is zero-based:
        // label 1 / 3 goes with page index 0.
        assertEquals("1 / 3", pageNumber(activity));
        assertEquals(0, pageView(document).getPage());
        // The path is relative to the working directory of the test run.
        AppDriver.screenshot(activity, new File("target/document.png"));
    }

    @Test
    @Config(instrumentedPackages = "documenttest.search")
    public void searchMovesToThePageOfTheWordForwardAndBack() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        openDocument(activity, "");
        // Opens the search controls before search() types into R.id.searchText; the half second
        // lets them appear.
        activity.findViewById(R.id.searchButton).performClick();
        AppDriver.runFor(500);

        // From page 1 a forward search for Roadmap lands on page 3; a backward search from there
        // for Keynote goes back to page 2.
        search(activity, "Roadmap", R.id.searchForward);
        assertEquals("3 / 3", pageNumber(activity));
        search(activity, "Keynote", R.id.searchBack);
        assertEquals("2 / 3", pageNumber(activity));

        // A word that is not in the PDF leaves the page where it was (still 2 / 3) and shows a
        // toast instead.
        search(activity, "Budget", R.id.searchForward);
        assertEquals("2 / 3", pageNumber(activity));
        assertEquals("Text not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(instrumentedPackages = "documenttest.highlight")
    public void aHighlightIsSavedAndShownAgainOnReopening() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        DocumentNavFragment document = openDocument(activity, "");
        View highlightButton = activity.findViewById(R.id.highlightAnnotateButton);
        // The button must be visible on the PDF screen; clicking it before the drag makes the drag
        // a highlight gesture.
        assertEquals(View.VISIBLE, highlightButton.getVisibility());
        highlightButton.performClick();
        // Drags over the first words of "Demo Conference 2026" (baseline 80 points from the top).
        dragOverPage(pageView(document), 28, 70, 100, 78);

        // The annotation is written asynchronously, so the database is polled every 200 ms for up
        // to 10 seconds; if nothing appears, saved stays null and the assertion below fails with
        // its message.
        Map<String, Object> saved = null;
        long end = System.currentTimeMillis() + 10000;
        while (saved == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            saved = savedAnnotations();
        }
        assertNotNull("no annotations document in the event database", saved);
        // Takes the first entry of the document's annotations list, which must be a highlight on
        // page index 0, the first page.
        Map<String, Object> highlight = (Map<String, Object>) ((List<Object>) saved.get("annotations")).get(0);
        assertEquals("highlight", highlight.get("type"));
        assertEquals(0, highlight.get("page"));
        String text = (String) highlight.get("highlighted_text");
        // The drag stops before the year, so the captured text must start with the two words and
        // must not reach 2026; the text itself is the failure message.
        assertTrue(text, text.startsWith("Demo Conference") && !text.contains("2026"));

        // Opened again, as the user's notes link does, with the saved document's id.
        DocumentNavFragment reopened = openDocument(activity, ",\"doc_id\":\"" + saved.get("_id") + "\"");
        // openDocument waits for a fragment other than the one already under the tag, so a new
        // instance is expected here.
        assertNotSame(document, reopened);
        // The reopened page shows what the saved document holds: exactly one highlight.
        Annotation[] shown = pageView(reopened).getAnnotations();
        assertEquals(1, shown.length);
        assertEquals(Annotation.Type.HIGHLIGHT, shown[0].type);
        AppDriver.screenshot(activity, new File("target/document-highlight.png"));
    }

    @Test
    @Config(instrumentedPackages = "documenttest.liveslides")
    public void aLiveSlideChangeMovesThePage() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The session URL is the server's directory URL plus the event and session path, so the
        // app and present() address the same session.
        String session = mStandIn.server().getDirectoryServiceUrl() + "eid/demo2026/liveslides/s_keynote";
        // refresh_interval 1 makes the app poll the session once a second.
        DocumentNavFragment document = openDocument(activity, ",\"slidesession\":{\"url\":\"" + session + "\",\"refresh_interval\":1}");
        assertEquals("1 / 1", pageNumber(activity));

        // slideindex counts from one: slide 3 becomes label 3 / 3 and page index 2, as asserted
        // below.
        present(session, "{\"mode\":\"slide\",\"slideindex\":3}");
        // Two and a half seconds leaves room for at least two polls at the one-second interval.
        AppDriver.runFor(2500);

        assertEquals("3 / 3", pageNumber(activity));
        assertEquals(2, pageView(document).getPage());
    }

    @Test
    @Config(instrumentedPackages = "documenttest.polling")
    public void aLiveVoteOpensTheVotingScreen() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        String session = mStandIn.server().getDirectoryServiceUrl() + "eid/demo2026/liveslides/s_panel";
        // live_polling carries the nav to open when the session switches to polling; its _id,
        // nav_livevote, is the tag waited for below.
        openDocument(activity, ",\"slidesession\":{\"url\":\"" + session + "\",\"refresh_interval\":1}"
                + ",\"live_polling\":{\"enabled\":true,\"fallback_interactivesessionid\":\"s_panel\""
                + ",\"nav\":{\"_id\":\"nav_livevote\",\"navtype\":\"votecomment_nav\",\"title\":\"Live vote\"}}");

        // Posting polling mode with a question id must bring up the nav_livevote fragment within
        // five seconds.
        present(session, "{\"mode\":\"polling\",\"slideindex\":2,\"polling\":{\"question_id\":\"q1\"}}");
        assertNotNull(AppDriver.waitForFragment(activity, "nav_livevote", 5000));
    }

    @Test
    @Config(instrumentedPackages = "documenttest.missing")
    public void aMissingPdfShowsAnErrorInsteadOfAPage() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The placeholder {{event_database_url}} is left in the link; the location names
        // missing.pdf under the nav's attachments.
        activity.runEvent("prirero://opennav?{\"_id\":\"nav_document\""
                + ",\"doc_location\":\"{{event_database_url}}/nav_document/missing.pdf\"}");
        // openDocument is not used, since it requires a page view to appear; only the fragment is
        // awaited, then three seconds are given for the load to fail.
        Fragment document = AppDriver.waitForFragment(activity, "nav_document", 20000);
        AppDriver.runFor(3000);

        assertNull(pageView(document));
        // The toast text is also the failure message; it only has to contain the word error.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("error"));
    }

    @Test
    @Config(instrumentedPackages = "documenttest.reflow")
    public void reflowShowsThePageText() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        DocumentNavFragment document = openDocument(activity, "");
        // Reflow replaces the page view with text views, so no MuPDFPageView remains and the
        // sample text shows among the visible texts.
        activity.findViewById(R.id.reflowButton).performClick();
        AppDriver.runFor(500);

        assertNull(pageView(document));
        assertTrue(AppDriver.visibleTexts(activity).toString().contains("Sample slides"));
    }

    @Test
    @Config(instrumentedPackages = "documenttest.share")
    public void sharingSendsACopyOfThePdf() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        openDocument(activity, "");
        // The share click starts its work asynchronously; the chooser is looked for below.
        activity.findViewById(R.id.menu_share_pdf).performClick();

        Intent chooser = null;
        long end = System.currentTimeMillis() + 5000;
        // Polls Robolectric's record of started activities every 200 ms for up to five seconds;
        // chooser stays null on timeout.
        while (chooser == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The started intent is a chooser that wraps the ACTION_SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // the platform refuses file:// addresses from apps that target API 24 or later
        assertEquals("file", stream.getScheme());
        assertTrue(activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N);
        File shared = new File(stream.getPath());
        // The copy is named Slides.pdf. Its raw bytes are read as ISO-8859-1, which maps every
        // byte to one char, and must contain the PDF string literal (Roadmap).
        assertEquals("Slides.pdf", shared.getName());
        assertTrue(new String(Files.readAllBytes(shared.toPath()), "ISO-8859-1").contains("(Roadmap)"));
    }

    /**
     * Runs the nav's link with extra parameters (a JSON tail such as ",\"doc_id\":\"x\"") and waits
     * until the PDF is shown.
     */
    private static DocumentNavFragment openDocument(PrireRoActivity activity, String params) {
        // params is spliced before the closing brace, so it must be empty or begin with a comma.
        activity.runEvent("prirero://opennav?{\"_id\":\"nav_document\"" + params + "}");
        // Records the fragment already under the tag, if any, so that a reopening waits for a new
        // instance instead of returning the old one.
        Fragment shown = activity.getFragmentManager().findFragmentByTag("nav_document");
        Fragment fragment = null;
        long end = System.currentTimeMillis() + 20000;
        // Retries one-second waits for up to 20 seconds until a fragment other than the recorded
        // one turns up.
        while ((fragment == null || fragment == shown) && System.currentTimeMillis() < end) {
            fragment = AppDriver.waitForFragment(activity, "nav_document", 1000);
        }
        // The fragment stack goes into the message, to show what opened instead.
        assertNotNull("no document screen; fragments: " + AppDriver.fragmentStack(activity), fragment);
        end = System.currentTimeMillis() + 20000;
        // The PDF renders asynchronously; a second 20-second budget waits for a MuPDFPageView
        // anywhere in the fragment's view tree.
        while (AppDriver.findView(fragment.getView(), MuPDFPageView.class) == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
        }
        assertNotNull("the PDF did not show", AppDriver.findView(fragment.getView(), MuPDFPageView.class));
        // One more second lets the page finish drawing and the page label update before callers
        // read them.
        AppDriver.runFor(1000);
        return (DocumentNavFragment) fragment;
    }

    /**
     * The presenter's side: posts the session's new state to the stand-in server.
     */
    private static void present(String session, String state) throws Exception {
        // One POST per state change; the test fails unless the server answers 200.
        HttpURLConnection presenter = (HttpURLConnection) new URL(session).openConnection();
        presenter.setRequestMethod("POST");
        presenter.setDoOutput(true);
        presenter.getOutputStream().write(state.getBytes("UTF-8"));
        assertEquals(200, presenter.getResponseCode());
    }

    private static String pageNumber(PrireRoActivity activity) {
        // The page label's text, for example "2 / 3".
        return ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString();
    }

    private static MuPDFPageView pageView(Fragment document) {
        // Returns null when the fragment holds no page view; the missing-PDF and reflow tests rely
        // on that.
        return (MuPDFPageView) AppDriver.findView(document.getView(), MuPDFPageView.class);
    }

    private static void search(PrireRoActivity activity, String text, int buttonId) {
        ((EditText) activity.findViewById(R.id.searchText)).setText(text);
        activity.findViewById(buttonId).performClick();
        AppDriver.runFor(1500);
    }

    /**
     * A finger drag over the shown page, between two points in PDF points from its top left.
     */
    private static void dragOverPage(MuPDFPageView page, float x0, float y0, float x1, float y1) {
        // Touches are dispatched to the page's parent, the reader, so the coordinates are in the
        // parent's space and the page's left and top offsets are added.
        View reader = (View) page.getParent();
        // Converts points to pixels by dividing the page's pixel width by the width in points of
        // page 0. For example, a 612-point page drawn 1224 pixels wide gives scale 2, so x0 = 28
        // maps to left + 56.
        float scale = page.getWidth() / page.getCore().getPageSize(0).x;
        float fromX = page.getLeft() + x0 * scale;
        float fromY = page.getTop() + y0 * scale;
        float toX = page.getLeft() + x1 * scale;
        float toY = page.getTop() + y1 * scale;
        // All events share one down time; event times advance 50 ms per move, and the whole
        // gesture lasts 300 ms.
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Five moves at equal fractions of the way: step 1 is a fifth of it and step 5 reaches the
        // end point, so the last move and the up land on the same spot.
        for (int step = 1; step <= 5; step++) {
            reader.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, toX, toY, 0));
        // Half a second for the app to turn the gesture into a highlight.
        AppDriver.runFor(500);
    }

    /**
     * The PDF annotations document of the sample nav's parent document in the event database.
     */
    private static Map<String, Object> savedAnnotations() throws Exception {
        // Scans every document of the device database and returns the first with type pdf and
        // parent_doc_id s_keynote; returns null when none exists yet, which the caller's loop
        // reads as not saved.
        QueryEnumerator rows = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase()
                .getDatabase().createAllDocumentsQuery().run();
        for (QueryRow row : rows) {
            Map<String, Object> doc = row.getDocument().getProperties();
            if ("pdf".equals(doc.get("type")) && "s_keynote".equals(doc.get("parent_doc_id"))) {
                return doc;
            }
        }
        return null;
    }
}
