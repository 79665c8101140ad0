package com.prirero.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.replicator.Replication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.fragments.NewMeetingNavFragment;
import com.prirero.android.prirero.android.metadata.PreferenceKeys;
import com.prirero.android.services.ServiceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tweetservice.TweetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The content screens of the sample event, each opened by its link from the event's home. Each
 * test names its own (empty) instrumented package so it runs in a fresh sandbox: the app keeps its
 * event in static state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentScreensTest {

    /**
     * Gives each test a server whose recorded requests, keyed by kind such as "questions" or
     * "votes", the tests read through server().getRecorded.
     */
    @Rule
    public final StandIn mStandIn = new StandIn();

    private static Fragment open(PrireRoActivity activity, String navId, String extra) {
        activity.runEvent("prirero://opennav?{\"_id\":\"" + navId + "\"" + extra + "}");
        // The screen's fragment is found by a tag equal to navId, waiting up to 10 s. On failure,
        // the assertion message lists the current fragment stack.
        Fragment fragment = AppDriver.waitForFragment(activity, navId, 10000);
        assertNotNull("no " + navId + "; fragments: " + AppDriver.fragmentStack(activity), fragment);
        // The extra 1.5 s lets the screen load its content before a test reads its views or the
        // database.
        AppDriver.runFor(1500);
        return fragment;
    }

    /**
     * Runs an all-documents query over the active event's device database and keeps the documents
     * whose fp_type equals the argument. Each call queries again and returns a new list, so
     * polling conditions see documents the app writes later.
     */
    private static List<Map<String, Object>> documentsOfType(String fpType) throws Exception {
        List<Map<String, Object>> docs = new ArrayList<>();
        QueryEnumerator rows = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase()
                .getDatabase().createAllDocumentsQuery().run();
        for (QueryRow row : rows) {
            Map<String, Object> doc = row.getDocument().getProperties();
            // Calling equals on the argument means a document with no fp_type is skipped without
            // error.
            if (fpType.equals(doc.get("fp_type"))) {
                docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * Searches depth-first, starting at root, and returns the first TextView whose whole text
     * equals text. Partial matches do not count. Returns null when nothing matches.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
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

    /**
     * Checks the condition before any waiting, so a condition that is already true returns at
     * once. The deadline uses wall-clock time, and a timeout fails with an AssertionError naming
     * what was awaited.
     */
    private static void waitUntil(String what, long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each failed check runs the app for 200 ms, so the condition is re-evaluated about
            // every 200 ms until the deadline.
            AppDriver.runFor(200);
        }
    }

    @Test
    @Config(instrumentedPackages = "contenttest.mail")
    public void mailShowsTheMessageAndMarksItRead() throws Exception {
        // The test first opens the screen with mail_status "read" in its context. Then it opens it
        // again without a status and expects one status document.
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // A message already read is not marked again
        open(activity, "nav_mail", ",\"_ds_ctx\":{\"mail_id\":\"mail_welcome\",\"mail_status\":\"read\"}");
        // Checked after open's 1.5 s wait, so a status write from the first opening would already
        // have shown up.
        assertTrue(documentsOfType("mail_status").isEmpty());

        Fragment mail = open(activity, "nav_mail", ",\"_ds_ctx\":{\"mail_id\":\"mail_welcome\"}");

        android.webkit.WebView webView = (android.webkit.WebView) AppDriver.findView(mail.getView(), android.webkit.WebView.class);
        // The assertion message carries the URL that was actually loaded. The URL must end with
        // the mail id's folder and message.html.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().endsWith("/mail_welcome/message.html"));
        // The status document is written in the background, so it is polled for up to 5 s.
        waitUntil("the mail status", 5000, () -> !documentsOfType("mail_status").isEmpty());
        Map<String, Object> status = documentsOfType("mail_status").get(0);
        assertEquals("mail_welcome", status.get("parent_mail"));
        assertEquals("read", status.get("status"));
        assertEquals("safe", status.get("fp_repl"));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.scan")
    public void aQrFrameOnTheScanScreenRunsTheScanEvent() throws Exception {
        AppDriver.allowCamera();
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment scan = open(activity, "nav_scan", "");

        // The device's part: the preview surface comes up and the camera delivers a frame.
        Camera camera = AppDriver.startCameraPreview(scan);
        byte[] frame = AppDriver.qrFrame(camera, "p_speaker");
        // Hands the frame to whatever preview callback the app set on the camera, as a real camera
        // would.
        shadowOf(camera).invokePreviewCallback(frame);
        AppDriver.runFor(1000);

        // The scan event shows up as the latest alert dialog, and the screen must show the scanned
        // code "p_speaker".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no scan event", dialog);
        assertTrue(AppDriver.visibleTexts(activity).toString(), AppDriver.visibleTexts(activity).contains("p_speaker"));

        // The same code held in front of the camera runs the events only once
        int shown = ShadowAlertDialog.getShownDialogs().size();
        dialog.dismiss();
        // Moves the clock on 600 ms, so that work the app posts with a delay has run before the
        // same frame arrives again.
        advanceClock(600);
        shadowOf(camera).invokePreviewCallback(frame);
        AppDriver.runFor(1000);
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
    }

    /** Lets the main looper's clock run on, for messages the app posts with a delay. */
    private static void advanceClock(long millis) {
        // idleFor runs the main-looper tasks that fall due within the duration. runFor then gives
        // 300 ms more for the work they start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        AppDriver.runFor(300);
    }

    @Test
    @Config(instrumentedPackages = "contenttest.media")
    public void mediaShowsItsTitle() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        open(activity, "nav_media", "");

        assertTrue(AppDriver.visibleTexts(activity).contains("Opening keynote"));
        // Writes a picture of the screen under target for inspection. Nothing is asserted on it.
        AppDriver.screenshot(activity, new File("target/content-media.png"));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.note")
    public void aTypedNoteIsSavedWhenLeavingTheScreen() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment note = open(activity, "nav_note", "");

        EditText body = (EditText) AppDriver.findView(note.getView(), EditText.class);
        // Typing sets the text directly. The app only notices it when its autosave runs.
        body.setText("Ask");
        // The 10 s autosave stores the new note; a later one of the same text keeps the screen.
        advanceClock(10000);
        // Exactly one note document must exist after the first autosave.
        waitUntil("the autosaved note", 5000, () -> documentsOfType("note").size() == 1);
        // A second autosave period with unchanged text. The fragment must still be present
        // afterwards.
        advanceClock(10000);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("nav_note"));

        // Saving changed text updates that note.
        body.setText("Ask about the roadmap");
        Toolbar toolbar = (Toolbar) AppDriver.findView(note.getView(), Toolbar.class);
        // performIdentifierAction returns true only when the menu handled the save item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0));
        // Saving also closes the screen, so the test waits for the fragment tagged "nav_note" to
        // be gone.
        waitUntil("leaving the note", 5000, () -> activity.getFragmentManager().findFragmentByTag("nav_note") == null);

        List<Map<String, Object>> notes = documentsOfType("note");
        // A single document holding the new text shows that the save updated the autosaved note
        // instead of adding a second one.
        assertEquals(1, notes.size());
        assertEquals("Ask about the roadmap", notes.get(0).get("content"));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.conversation")
    public void conversationShowsItsMessages() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // The context carries the conversation id and a participants map from participant id to
        // display name.
        open(activity, "nav_conversation", ",\"_ds_ctx\":{\"conversation_id\":\"conv_keynote\",\"participants\":{\"p_speaker\":\"Sam Speaker\"}}");

        // The assertion message lists every visible text, which helps when the message does not
        // appear.
        assertTrue(AppDriver.visibleTexts(activity).toString(),
                AppDriver.visibleTexts(activity).contains("Hi all, questions about the keynote are welcome here."));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.comment")
    public void aQuestionReachesTheServerAndAnEmptyOneIsRefused() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment comment = open(activity, "nav_comment", "");
        EditText question = (EditText) comment.getView().findViewById(R.id.edit_question);
        Button send = (Button) comment.getView().findViewById(R.id.button_send_question);
        // The button label is checked first, which confirms the expected layout was inflated.
        assertEquals("Send", send.getText().toString());

        // A question of only spaces counts as empty. After 1.5 s, no question may have reached the
        // server.
        question.setText("   ");
        send.performClick();
        AppDriver.runFor(1500);
        assertTrue(mStandIn.server().getRecorded("questions").isEmpty());

        question.setText("What comes next?");
        send.performClick();
        waitUntil("the question", 5000, () -> !mStandIn.server().getRecorded("questions").isEmpty());
        Map<?, ?> recorded = (Map<?, ?>) mStandIn.server().getRecorded("questions").get(0);
        assertEquals("What comes next?", recorded.get("comment"));
        // The question is sent with the screen's nav id as its interactivesessionid.
        assertEquals("nav_comment", recorded.get("interactivesessionid"));
        // After a successful send, the input field is cleared.
        waitUntil("the cleared field", 5000, () -> question.getText().length() == 0);
    }

    @Test
    @Config(instrumentedPackages = "contenttest.vote")
    public void aVoteReachesTheServer() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment vote = open(activity, "nav_vote", "");

        assertTrue(AppDriver.visibleTexts(activity).contains("How do you like the keynote?"));
        // Clicks the option's label view found by exact text.
        findText(vote.getView(), "Good").performClick();
        // Lets delayed work after the click run before polling the server.
        advanceClock(200);
        waitUntil("the vote", 5000, () -> !mStandIn.server().getRecorded("votes").isEmpty());
        Map<?, ?> recorded = (Map<?, ?>) mStandIn.server().getRecorded("votes").get(0);
        assertEquals("nav_vote", recorded.get("interactivesessionid"));
        // Choosing "Good" sends castvalue 2. The JSON number is read through Number, so the check
        // works whatever numeric type it was parsed as.
        assertEquals(2, ((Number) recorded.get("castvalue")).intValue());
        AppDriver.screenshot(activity, new File("target/content-vote.png"));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.meeting")
    public void aMeetingIsProposedBesideTheNodesBusySlot() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        NewMeetingNavFragment meeting = (NewMeetingNavFragment) open(activity, "nav_meeting", "");

        // 1 June 2026 in Paris: the speaker is busy 11:00-12:00 (row 44); 13:00 is row 52
        Fragment page = meeting.getChildFragmentManager().getFragments().get(0);
        // The page's first child is the grid. The grid's child 0 holds the time rows and later
        // children are overlays, so more than one child means a busy block has been drawn.
        waitUntil("the busy slot", 5000, () -> ((ViewGroup) ((ViewGroup) page.getView()).getChildAt(0)).getChildCount() > 1);
        ViewGroup grid = (ViewGroup) ((ViewGroup) page.getView()).getChildAt(0);
        // The first overlay is the busy block, labelled "Busy".
        assertEquals("Busy", ((TextView) grid.getChildAt(1)).getText().toString());
        ViewGroup rows = (ViewGroup) grid.getChildAt(0);
        // With 11:00 at row 44 and 13:00 at row 52, eight rows span two hours, so each row is a
        // quarter hour.
        rows.getChildAt(52).performClick();
        AppDriver.runFor(500);
        Toolbar toolbar = (Toolbar) AppDriver.findView(meeting.getView(), Toolbar.class);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_send, 0));
        waitUntil("the meeting", 5000, () -> !documentsOfType("meeting").isEmpty());

        Map<String, Object> created = documentsOfType("meeting").get(0);
        // The end minus the start is 1800 s, so the proposed meeting lasts 30 minutes from the
        // clicked row.
        assertEquals(1780311600, ((Number) created.get("start")).intValue());
        assertEquals(1780313400, ((Number) created.get("end")).intValue());
        // The only participant is the node's speaker, "p_speaker".
        assertEquals(java.util.Collections.singletonList("p_speaker"), created.get("participants"));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.tweet")
    public void aTweetIsPostedToTheTweetService() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        Fragment tweet = open(activity, "nav_tweet", "");

        // Authorizing comes first. The text field is then prefilled with a message that contains
        // the event's hashtag.
        tweet.getView().findViewById(R.id.twitter_authorize_button).performClick();
        EditText text = (EditText) tweet.getView().findViewById(R.id.twitter_edit_text);
        assertTrue(text.getText().toString(), text.getText().toString().contains("Enjoying #demo2026!"));
        tweet.getView().findViewById(R.id.twitter_send_button).performClick();
        waitUntil("the tweet", 5000, () -> !TweetService.getPostedStatuses().isEmpty());
        // The posted status must equal the field's text exactly.
        assertEquals(text.getText().toString(), TweetService.getPostedStatuses().get(0));
    }

    @Test
    @Config(instrumentedPackages = "contenttest.sync")
    public void theSideMenuSyncRowShowsTheReplicationStatus() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();

        // The side menu is the fragment tagged "spotman".
        Fragment menu = activity.getFragmentManager().findFragmentByTag("spotman");
        // The row's title follows the replicators' combined status (titles of the sample's sync row)
        waitUntil("the sync row", 10000, () -> {
            // Maps the combined replication status to the row's title: active gives "Syncing...",
            // offline gives "Offline", and any other status gives "Up to date". The wait passes
            // once the row shows the title for the status at that moment.
            Replication.ReplicationStatus status = ServiceManager.getInstance().getReplicatorsStatus().getCurrentReplicationStatus();
            String title = status == Replication.ReplicationStatus.REPLICATION_ACTIVE ? "Syncing..."
                    : status == Replication.ReplicationStatus.REPLICATION_OFFLINE ? "Offline" : "Up to date";
            return findText(menu.getView(), title) != null;
        });
        // Once the event has synced and the replicators are idle, the row reads "Up to date"
        waitUntil("the synced row", 10000, () -> findText(menu.getView(), "Up to date") != null);
    }

    @Test
    @Config(instrumentedPackages = "contenttest.settings")
    public void theSettingsOverrideChangesTheDirectoryService() throws Exception {
        PrireRoActivity activity = AppDriver.activateSampleEvent();
        // Keeps the directory service URL in use before the override, so that it can be compared
        // at the end.
        String standIn = DirectoryService.getDirectoryServiceUrl();
        activity.runEvent("prirero://openappsettings");
        PreferenceFragment settings = (PreferenceFragment) AppDriver.waitForFragment(activity, "app_settings", 5000);
        assertNotNull(settings);

        // The preferences are looked up by their PreferenceKeys constants.
        CheckBoxPreference override = (CheckBoxPreference) settings.findPreference(PreferenceKeys.DS_OVERRIDE_ENABLED);
        EditTextPreference url = (EditTextPreference) settings.findPreference(PreferenceKeys.LAST_DS_OVERRIDE_URL);
        override.setChecked(true);
        url.setText("http://ds.test.example/api/v1/");
        // With the override on, the short-code URL is the override URL followed by
        // "eid/shortcode/" and the code. For example, "DEM" yields the URL above ending in
        // eid/shortcode/DEM.
        assertEquals("http://ds.test.example/api/v1/eid/shortcode/DEM", DirectoryService.getActivateByShortCodeUrl("DEM"));

        override.setChecked(false);
        // Turning the override off falls back to DEFAULT_DS, not to the URL in use before.
        assertEquals(DirectoryService.DEFAULT_DS, DirectoryService.getDirectoryServiceUrl());
        // So the fallback is a different URL from the one the test started with.
        assertFalse(standIn.equals(DirectoryService.getDirectoryServiceUrl()));
    }
}
