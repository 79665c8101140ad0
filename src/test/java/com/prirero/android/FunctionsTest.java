package com.prirero.android;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.fragments.TweetNavFragment;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.ui.elements.PrireRoWebView;
import com.prirero.android.utils.AndroidUDID;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.WebViewPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The prirero:// links of functions/PrireRoFunction, fired as the app fires them (the
 * EXECUTE_PRIRERO_FUNCTION broadcast of NavEventsUtils, a web page's link, the activity's
 * runEvent) on the sample event. Each test names its own instrumented package so it runs in a
 * fresh sandbox (the app keeps its Application and event in static state, as one process does).
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    @Rule
    public final StandIn mStandIn = new StandIn();
    /**
     * Set afresh by startEvent for every test; every helper that reads fragments, dialogs or
     * started intents goes through it.
     */
    private PrireRoActivity mActivity;

    @Before
    public void startEvent() throws Exception {
        mActivity = AppDriver.activateSampleEvent();
    }

    /** A link with its JSON parameters url-encoded, as web pages and documents write them. */
    private static String link(String function, String json) throws Exception {
        // The whole JSON is form-encoded after the question mark: for example {"_id":"x"} becomes
        // %7B%22_id%22%3A%22x%22%7D. Some tests pass raw JSON instead, so both forms are
        // exercised.
        return "prirero://" + function + "?" + URLEncoder.encode(json, "UTF-8");
    }

    /** Broadcasts the link as nav events, rows, pushes and notifications do, and lets it run. */
    private static void fire(String link) {
        NavEventsUtils.runAction(link, new RenderValues());
        // 300 ms lets the broadcast reach its receiver and the function start; slower effects are
        // waited for by each caller.
        AppDriver.runFor(300);
    }

    private Fragment shown(String tag) {
        Fragment fragment = mActivity.getFragmentManager().findFragmentByTag(tag);
        // A tag lookup alone is not enough: the fragment must also be added, so null stands both
        // for absent and for no longer added.
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @Test
    @Config(instrumentedPackages = "functionstest.navLinksOpenPresentShowAndCloseScreens")
    public void navLinksOpenPresentShowAndCloseScreens() throws Exception {
        FragmentManager fm = mActivity.getFragmentManager();

        fire("prirero://opennav?{\"_id\":\"nav_speakers\"}");
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_speakers", 10000));
        fire(link("opennav", "{\"_id\":\"nav_note\"}"));
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_note", 10000));
        // Two opennav calls give two back-stack entries.
        assertEquals(2, fm.getBackStackEntryCount());

        // shownav goes back to a screen of the back stack
        fire(link("shownav", "{\"_id\":\"nav_speakers\"}"));
        // Going back to nav_speakers pops the entry of nav_note above it.
        assertNull(shown("nav_note"));
        assertNotNull(shown("nav_speakers"));

        // closefullscreennav pops the top screen
        fire(link("closefullscreennav", "{}"));
        assertNull(shown("nav_speakers"));
        // No entries remain: shownav had already left only nav_speakers' entry, and closing it
        // popped that one too.
        assertEquals(0, fm.getBackStackEntryCount());

        // presentnav clears the back stack before opening its screen
        fire(link("opennav", "{\"_id\":\"nav_note\"}"));
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_note", 10000));
        fire(link("presentnav", "{\"_id\":\"nav_speakers\"}"));
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_speakers", 10000));
        assertNull(shown("nav_note"));
        // Only the new screen's entry remains, so presentnav cleared nav_note's entry before
        // adding its own.
        assertEquals(1, fm.getBackStackEntryCount());

        // showhome does nothing by design; shownav of the home clears the back stack
        fire(link("showhome", "{}"));
        assertEquals(1, fm.getBackStackEntryCount());
        fire(link("shownav", "{\"_id\":\"nav_home\"}"));
        // shownav of nav_home pops every entry, leaving the fragment tagged home.
        assertEquals(0, fm.getBackStackEntryCount());
        assertNotNull(shown("home"));
    }

    @Test
    @Config(instrumentedPackages = "functionstest.menuLinksCloseTheSideMenuAndOpenSettingsEventsAndTweet")
    public void menuLinksCloseTheSideMenuAndOpenSettingsEventsAndTweet() throws Exception {
        DrawerLayout drawer = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        AppDriver.runFor(500);
        assertTrue(mActivity.isNavDrawerOpen());
        fire(link("hidespotman", "{}"));
        // the host draws frames: the drawer's slide settles in computeScroll
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Sixty frames of 16 ms, about a second of clock, give the close animation time to
            // finish.
            drawer.computeScroll();
        }
        assertFalse(mActivity.isNavDrawerOpen());

        fire(link("openappsettings", "{}"));
        assertTrue(AppDriver.waitForFragment(mActivity, "app_settings", 10000) instanceof SettingsFragment);

        fire(link("openeventslist", "{}"));
        assertNotNull(AppDriver.waitForFragment(mActivity, "events", 10000));

        // The tweet link goes through runEvent instead of the broadcast; any added
        // TweetNavFragment counts, whatever its tag.
        mActivity.runEvent(link("tweet", "{\"_id\":\"nav_tweet\",\"navtype\":\"tweet_nav\",\"text\":\"Hello #demo2026\"}"));
        AppDriver.runFor(500);
        boolean tweetShown = false;
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            tweetShown |= fragment instanceof TweetNavFragment && fragment.isAdded();
        }
        assertTrue(AppDriver.fragmentStack(mActivity).toString(), tweetShown);
    }

    @Test
    @Config(instrumentedPackages = "functionstest.alertLinkShowsItsDialogAndBrokenParametersFallBack")
    public void alertLinkShowsItsDialogAndBrokenParametersFallBack() throws Exception {
        // The button's target is itself a link, so its JSON quotes are escaped once more inside
        // the outer JSON string.
        fire(link("alert", "{\"title\":\"Hello\",\"message\":\"Welcome to the event\",\"buttons\":"
                + "[{\"title\":\"Speakers\",\"target\":\"prirero://opennav?{\\\"_id\\\":\\\"nav_speakers\\\"}\"}]}"));
        assertTrue(hasDialogText("Welcome to the event"));
        // Kept for comparison after the broken link below.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // a single button is the dialog's first (negative) one; it runs its link
        assertTrue(AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE, 5000));
        assertNotNull(AppDriver.waitForFragment(mActivity, "nav_speakers", 10000));

        // broken parameters: getParameters() gives null, so alert shows nothing
        fire("prirero://alert?{\"title\":\"Broken\",");
        // The latest dialog is still the same object, so the broken alert created no new one.
        assertTrue(ShadowAlertDialog.getLatestDialog() == dialog);

        // with a parameters class a default instance stands in: closefullscreennav still closes
        fire("prirero://closefullscreennav?{\"on\":[");
        assertNull(shown("nav_speakers"));
    }

    private boolean hasDialogText(String text) {
        // Only the latest alert dialog is checked, and only while it is showing; its texts are
        // gathered from the whole decor view.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.contains(text);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    @Config(instrumentedPackages = "functionstest.outsideAppLinksSendTheirIntents")
    public void outsideAppLinksSendTheirIntents() throws Exception {
        // Registers outside activities for the calendar and browser intents so that the app finds
        // handlers; the shadow activity records each start instead of launching anything.
        installApp(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), "calendar");
        installApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/demo2026")), "browser");
        fire(link("nativecalendar", "{\"title\":\"Keynote\",\"notes\":\"Main hall\",\"url\":\"http://example.com\","
                + "\"location\":\"Hall A\",\"start_date\":1780304400,\"end_date\":1780308000}"));
        Intent calendar = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(calendar);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Keynote", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time is start_date in seconds times 1000: 1780304400 becomes 1780304400000.
        assertEquals(1780304400000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        fire(link("nativeaddressbook", "{\"fname\":\"Ada\",\"lname\":\"Lovelace\",\"email\":\"ada@example.com\"}"));
        Intent contact = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(contact);
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, contact.getType());
        // fname and lname are joined with one space into the contact's name.
        assertEquals("Ada Lovelace", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        // A plain https link, not a prirero function, goes out as ACTION_VIEW with the same URL.
        fire("https://example.com/demo2026");
        Intent browser = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/demo2026", browser.getDataString());

        // an unknown function does nothing
        List<String> before = AppDriver.fragmentStack(mActivity);
        fire(link("nosuchfunction", "{\"_id\":\"nav_speakers\"}"));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(before, AppDriver.fragmentStack(mActivity));
    }

    /** An outside app of the host that answers the given intent. */
    private void installApp(Intent intent, String name) {
        // A minimal ResolveInfo naming only the package and activity, enough for the package
        // manager to report a handler.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example." + name;
        info.activityInfo.name = "com.example." + name + ".Main";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private String serverDb() {
        // The event database on the server, addressed by host and port; the httpreq and cachefile
        // requests below go to it.
        return "http://" + StandInServer.HOST + ":" + mStandIn.server().getPort() + "/dbnode-ev-demo2026";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200, such as for a document not yet created, yields null, which
        // the wait loops read as not there yet.
        if (conn.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            // Jackson maps the JSON body into a Map.
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> localDoc(String id) {
        try {
            // Any exception, a missing document included, becomes null.
            return PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase().get(Map.class, id);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> waitForLocalDoc(String id, long millis) {
        // Checks once before looping, so a document already there returns at once; null after
        // millis means it never appeared.
        long end = System.currentTimeMillis() + millis;
        Map<String, Object> doc = localDoc(id);
        while (doc == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            doc = localDoc(id);
        }
        return doc;
    }

    private static Map<String, Object> waitForServerDoc(String url, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Same pattern against the server: try now, then every 200 ms until found or out of time.
        Map<String, Object> doc = fetch(url);
        while (doc == null && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
            doc = fetch(url);
        }
        return doc;
    }

    /** Collects the names of the in-app notices (AppReloadIntents) broadcast under the given names. */
    private List<String> listen(String... names) {
        final List<String> received = new ArrayList<>();
        // Listens on the app's LocalBroadcastManager, filtered by AppReloadFilter on the given
        // names; the returned list fills as broadcasts arrive and is read by the caller's poll.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new AppReloadFilter(Arrays.asList(names)));
        return received;
    }

    private WebView openVenuePage() {
        fire("prirero://opennav?{\"_id\":\"nav_venue\"}");
        Fragment venue = AppDriver.waitForFragment(mActivity, "nav_venue", 10000);
        // The venue nav must open as a WebViewNavFragment; the fragment itself is the failure
        // message.
        assertTrue(String.valueOf(venue), venue instanceof WebViewNavFragment);
        WebView webView = ((WebViewNavFragment) venue).getWebView();
        assertNotNull(webView);
        return webView;
    }

    /** A page's link reaches the app through its web view client, as a tapped link or a script's redirect. */
    private static String fromPage(WebView webView, String link) {
        ShadowWebView page = shadowOf(webView);
        // Calls the client's shouldOverrideUrlLoading directly, as the web view would for a
        // navigation; whatever the app loads in reply, usually a javascript: URL, becomes the last
        // loaded URL.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, link);
        AppDriver.runFor(200);
        return page.getLastLoadedUrl();
    }

    @Test
    @Config(instrumentedPackages = "functionstest.webPageLinksEvalAnswerNativeCallsAndFlushThePool")
    public void webPageLinksEvalAnswerNativeCallsAndFlushThePool() throws Exception {
        WebView webView = openVenuePage();

        // eval turns its js into a javascript: URL loaded into the same page.
        assertEquals("javascript:showMap()", fromPage(webView, link("eval", "{\"js\":\"showMap()\"}")));

        // Each key is a nativecall name and each value the prefix its answer must start with; a
        // prefix stops at an open quote or brace where the rest depends on the host. The
        // LinkedHashMap keeps the calls in insertion order.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("eid", "javascript:cb('demo2026')");
        expected.put("udid", "javascript:cb('" + AndroidUDID.getUdid() + "')");
        expected.put("eventDatabaseName", "javascript:cb('" + PrireRoApi.getEventLocalDatabaseName(
                PrireRoApplication.getInstance().getActiveEvent()) + "')");
        expected.put("couchbaseURL", "javascript:cb('" + PrireRoApi.getLocalDeviceServerUrl() + "')");
        expected.put("appversion", "javascript:cb('" + PrireRoApplication.getInstance().getAppVersion() + "')");
        expected.put("os", "javascript:cb('Android')");
        expected.put("osVersion", "javascript:cb('" + Build.VERSION.SDK_INT + "')");
        expected.put("platform", "javascript:cb('");
        expected.put("platformCode", "javascript:cb('" + Build.DEVICE + "')");
        expected.put("nav_id", "javascript:cb('')");
        expected.put("mac", "javascript:cb('");
        expected.put("tzoffsetsecs", "javascript:cb('");
        expected.put("todevicets", "javascript:cb('");
        expected.put("i18n", "javascript:cb({");
        // these answer through a function named as the call
        expected.put("activatedperson", "javascript:activatedperson({");
        expected.put("actpax", "javascript:actpax({");
        expected.put("manifest", "javascript:manifest({");
        expected.put("app_manifest", "javascript:app_manifest(");
        // An unknown name still answers, with error through the callback.
        expected.put("nosuchcall", "javascript:cb('error')");
        for (Map.Entry<String, String> call : expected.entrySet()) {
            String answer = fromPage(webView, link("nativecall", "{\"name\":\"" + call.getKey()
                    + "\",\"callback\":\"cb\",\"ts\":1780304400}"));
            assertTrue(call.getKey() + " answered " + answer, answer.startsWith(call.getValue()));
        }
        // the logger answers nothing
        webView.loadUrl("about:blank");
        assertEquals("about:blank", fromPage(webView, link("nativecall", "{\"name\":\"logger\",\"msg\":\"hello\"}")));

        // flushwebviewspool drops the pooled web views
        WebViewPool pool = WebViewPool.getInstance();
        String url = "about:blank";
        PrireRoWebView pooled = pool.getWebView(mActivity, url, null, true, R.id.webview_container);
        // The same arguments return the same pooled instance.
        assertTrue(pooled == pool.getWebView(mActivity, url, null, true, R.id.webview_container));

        fire(link("flushwebviewspool", "{}"));
        assertTrue(shadowOf(pooled).wasDestroyCalled());
        // After the flush the old view has been destroyed and the pool hands out a different one.
        assertFalse(pooled == pool.getWebView(mActivity, url, null, true, R.id.webview_container));
    }

    @Test
    @Config(instrumentedPackages = "functionstest.serverLinksSendRequestsReplicateAndCacheFiles")
    public void serverLinksSendRequestsReplicateAndCacheFiles() throws Exception {
        String db = serverDb();
        // The body is a JSON string holding escaped JSON; the PUT must create fn_put on the
        // server.
        fire(link("httpreq", "{\"method\":\"PUT\",\"url\":\"" + db + "/fn_put\",\"body\":\"{\\\"via\\\":\\\"put\\\"}\","
                + "\"headers\":{\"Content-Type\":\"application/json\"}}"));
        assertEquals("put", waitForServerDoc(db + "/fn_put", 10000).get("via"));

        File body = new File(mActivity.getCacheDir(), "fn_file.json");
        Files.write(body.toPath(), "{\"via\":\"file\"}".getBytes("UTF-8"));
        // A body starting with @ names a file whose content is sent as the body.
        fire(link("httpreq", "{\"method\":\"PUT\",\"url\":\"" + db + "/fn_file\",\"body\":\"@" + body.getAbsolutePath() + "\","
                + "\"headers\":{\"Content-Type\":\"application/json\"}}"));
        assertEquals("file", waitForServerDoc(db + "/fn_file", 10000).get("via"));

        // A POST to the database itself, with the _id in the body, creates fn_post.
        fire(link("httpreq", "{\"method\":\"POST\",\"url\":\"" + db + "\",\"body\":\"{\\\"_id\\\":\\\"fn_post\\\",\\\"via\\\":\\\"post\\\"}\","
                + "\"headers\":{\"Content-Type\":\"application/json\"}}"));
        assertEquals("post", waitForServerDoc(db + "/fn_post", 10000).get("via"));

        // singlerepl pulls the new document, then runs its success event
        List<String> notices = listen("fn_replicated", "fn_not_replicated");
        // document_ids limits the pull to fn_put; the on list maps success and fail to
        // postnotification links whose names listen gathers.
        fire(link("singlerepl", "{\"document_ids\":[\"fn_put\"],\"on\":["
                + "{\"event\":\"success\",\"target\":\"prirero://postnotification?{\\\"name\\\":\\\"fn_replicated\\\"}\"},"
                + "{\"event\":\"fail\",\"target\":\"prirero://postnotification?{\\\"name\\\":\\\"fn_not_replicated\\\"}\"}]}"));
        long end = System.currentTimeMillis() + 20000;
        while (notices.isEmpty() && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
        }
        // Exactly one notice, the success one, then the pulled document is checked locally.
        assertEquals(Collections.singletonList("fn_replicated"), notices);
        assertEquals("put", localDoc("fn_put").get("via"));

        // flushreplications wakes the sleeping replication only when forced
        ServiceManager services = ServiceManager.getInstance();
        services.sleep();
        // With force false the service stays asleep; force given as the string "true" wakes it, so
        // a string value is accepted.
        fire(link("flushreplications", "{\"force\":false}"));
        assertTrue(services.isSleeping());
        fire(link("flushreplications", "{\"force\":\"true\"}"));
        assertFalse(services.isSleeping());

        // cachefile downloads a page, then hands its cached uri to its success event
        String page = serverDb() + "/nav_venue/venue.html";
        // {{cached_uri}} in the success link is filled with the cached file's URI, which the
        // opened nav carries as its title.
        fire(link("cachefile", "{\"url\":\"" + page + "\",\"on\":[{\"event\":\"success\","
                + "\"target\":\"prirero://opennav?{\\\"_id\\\":\\\"nav_speakers\\\",\\\"title\\\":\\\"{{cached_uri}}\\\"}\"}]}"));
        Fragment speakers = AppDriver.waitForFragment(mActivity, "nav_speakers", 20000);
        assertNotNull(AppDriver.fragmentStack(mActivity).toString(), speakers);
        // The title is a file URI; the cached bytes must match the sample attachment file byte for
        // byte.
        File cached = new File(URI.create(((NavFragment<?>) speakers).getNavDoc().getTitle()));
        File original = new File("stubs/standin/sample/events/demo2026/attachments/nav_venue/venue.html");
        assertTrue(Arrays.equals(Files.readAllBytes(original.toPath()), Files.readAllBytes(cached.toPath())));

        // cachefile also caches a local file:// resource
        File local = new File(mActivity.getFilesDir(), "fn_local.txt");
        Files.write(local.toPath(), "local page".getBytes("UTF-8"));
        fire(link("cachefile", "{\"url\":\"" + Uri.fromFile(local) + "\",\"on\":[{\"event\":\"success\","
                + "\"target\":\"prirero://opennav?{\\\"_id\\\":\\\"nav_sessions\\\",\\\"title\\\":\\\"{{cached_uri}}\\\"}\"}]}"));
        Fragment sessions = AppDriver.waitForFragment(mActivity, "nav_sessions", 20000);
        assertNotNull(AppDriver.fragmentStack(mActivity).toString(), sessions);
        File cachedLocal = new File(URI.create(((NavFragment<?>) sessions).getNavDoc().getTitle()));
        assertEquals("local page", new String(Files.readAllBytes(cachedLocal.toPath()), "UTF-8"));
    }

    @Test
    @Config(instrumentedPackages = "functionstest.savephotoRescalesTheProfilePhotoAndSaveattachStoresIt")
    public void savephotoRescalesTheProfilePhotoAndSaveattachStoresIt() throws Exception {
        File pictures = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 400 by 200 image; fitting it into 100 by 100 keeps the 2:1 ratio, so the saved photo
        // below is 100 by 50.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "profile_photo.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        fire(link("savephoto", "{\"preferred_size\":\"100x100\",\"mode\":\"fit\"}"));
        File saved = new File(pictures, "savedphoto.jpg");
        assertTrue(saved.exists());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the image's size, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getAbsolutePath(), bounds);
        assertEquals(100, bounds.outWidth);
        assertEquals(50, bounds.outHeight);

        List<String> notices = listen("fn_saved", "fn_not_saved");
        // The url uses the {{event_database_url}} placeholder; body becomes the document's fields
        // and attach adds the saved file as photo.jpg.
        fire(link("saveattach", "{\"url\":\"{{event_database_url}}/fn_profile\",\"body\":{\"kind\":\"profile\"},"
                + "\"attach\":{\"name\":\"photo.jpg\",\"filepath\":\"" + saved.getAbsolutePath() + "\"},\"on\":["
                + "{\"event\":\"success\",\"target\":\"prirero://postnotification?{\\\"name\\\":\\\"fn_saved\\\"}\"},"
                + "{\"event\":\"failure\",\"target\":\"prirero://postnotification?{\\\"name\\\":\\\"fn_not_saved\\\"}\"}]}"));
        long end = System.currentTimeMillis() + 10000;
        while (notices.isEmpty() && System.currentTimeMillis() < end) {
            AppDriver.runFor(200);
        }
        assertEquals(Collections.singletonList("fn_saved"), notices);
        // The stored document is read back from the device database, fields and attachment both.
        Map<String, Object> doc = localDoc("fn_profile");
        assertEquals("profile", doc.get("kind"));
        assertTrue(String.valueOf(doc), ((Map<?, ?>) doc.get("_attachments")).containsKey("photo.jpg"));
    }

    @Test
    @Config(instrumentedPackages = "functionstest.phoneLinksVibratePlayASoundAndRunScripts")
    public void phoneLinksVibratePlayASoundAndRunScripts() throws Exception {
        fire(link("vibrate", "{}"));
        ShadowVibrator vibrator = shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE));
        // With empty parameters the vibration lasts 1000 ms.
        assertEquals(1000, vibrator.getMilliseconds());

        // the host's notification sound, with its ringer and notification volumes up
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Robolectric's MediaPlayer needs media info for the data source: a duration of 5000 ms
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.toString()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created from here on, so the app's player can be checked.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        fire(link("playsound", "{}"));
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // After 2.1 seconds of main-looper time the player is no longer playing, though the sound
        // lasts 5000 ms, so playback was stopped before its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(players.get(0).isPlaying());

        List<String> notices = listen("demo_refresh");
        fire(link("postnotification", "{\"name\":\"demo_refresh\"}"));
        // The notice arrives within fire's 300 ms, so no wait loop is needed.
        assertEquals(Collections.singletonList("demo_refresh"), notices);

        // Runs the script at demo/remember with its params; its effect is checked as the
        // appscripts_note document in the device database.
        fire(link("runscript", "{\"path\":\"demo/remember\",\"params\":{\"note\":\"from runscript\"}}"));
        Map<String, Object> note = waitForLocalDoc("appscripts_note", 10000);
        assertNotNull(note);
        assertEquals("from runscript", note.get("note"));
    }
}
