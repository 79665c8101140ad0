/*
 * Hosts every screen of the app as a fragment in one activity and picks the first one: an
 * activation link, an invitation link, a resumable event or the login screen. Links from elsewhere
 * in the app arrive as local broadcasts and run through runEvent against whatever getTopFragment
 * finds, so the container order there decides which screen a link acts on. State that must survive
 * a recreation goes through PrireRoApplication: the last nav URI is saved in onSaveInstanceState
 * and handed back in onCreate. Back and up presses try the drawer first, then the top screen, then
 * the fragment back stack, then the platform.
 */
package com.prirero.android;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.EventsInvitationsPagerFragment;
import com.prirero.android.fragments.LoginFragment;
import com.prirero.android.fragments.SyncFragment;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.BroadcastActions;
import com.prirero.android.prirero.android.metadata.BundleKeys;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.DetectActivationTask;
import com.prirero.android.ui.layouts.MultiplePanelsLayout;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

/**
 * The single activity: every screen is a fragment added into one of its containers
 * (fullscreen_container, nav_container, nav_container2, home_container, menu_container).
 */
public class PrireRoActivity extends AppCompatActivity {

    private static final String TAG = PrireRoActivity.class.getSimpleName();

    /**
     * Action of the local broadcasts that mExecuteFunctionReceiver runs; the link travels in the
     * intent's "target" extra.
     */
    public static final String EXECUTE_PRIRERO_FUNCTION = "com.prirero.android.EXECUTE_PRIRERO_FUNCTION";

    /**
     * Request code that onRequestPermissionsResult matches, so that only the beacon permission
     * answer starts the beacon service.
     */
    private static final int BEACONS_PERMISSION_REQUEST = 1;

    /**
     * Static, so it can be read without an activity instance; it is true only between onResume and
     * onPause of this activity.
     */
    public static boolean mIsAppForeground = false;

    /**
     * Set while the activity is constructed, which happens after the application's onCreate has
     * stored its instance.
     */
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Either view may be missing from the inflated layout, so every method that uses them checks
     * for null first.
     */
    private DrawerLayout mDrawerLayout;
    private MultiplePanelsLayout mSlidingNavPanels;

    /**
     * Runs the prirero:// links that NavEventsUtils, the row inflaters, push messages and
     * notifications broadcast.
     */
    private final BroadcastReceiver mExecuteFunctionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or empty "target" is ignored by runEvent, but the drawer still closes
            // below.
            runEvent(intent.getStringExtra("target"));
            // a side-menu row's link opens its screen while the drawer closes
            if (isNavDrawerOpen()) {
                closeNavDrawer();
            }
        }
    };

    /**
     * App scripts ask for the location permission through this broadcast before beacons are
     * ranged.
     */
    private final BroadcastReceiver mStartBeaconServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The answer comes back through onRequestPermissionsResult with
            // BEACONS_PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(PrireRoActivity.this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, BEACONS_PERMISSION_REQUEST);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prirero);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mSlidingNavPanels = (MultiplePanelsLayout) findViewById(R.id.multiple_panels);

        // Registered here and unregistered in onDestroy, so broadcast links run only while this
        // activity exists.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(mExecuteFunctionReceiver, new IntentFilter(EXECUTE_PRIRERO_FUNCTION));
        broadcastManager.registerReceiver(mStartBeaconServiceReceiver, new IntentFilter(BroadcastActions.START_BEACON_SERVICE));

        if (savedInstanceState != null) {
            // The fragments come back by themselves; the last nav is replayed once home is loaded.
            mApp.setLastRestoredNavFragmentUri(savedInstanceState.getString(BundleKeys.App.LAST_NAV_FRAGMENT_URI));
        } else {
            // A fresh start: without saved state no fragment exists yet, so the first screen must
            // be added here.
            showFirstScreen(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return this newer intent, which still carries its notification links
        // when home is not loaded yet.
        setIntent(intent);
        // Only an intent carrying a link chooses the first screen again; a plain notification tap
        // keeps the screens already shown.
        if (intent.getData() != null) {
            showFirstScreen(intent);
        }
        // A tapped notification's links run at once over a loaded event; else once home is shown
        List<String> urls = intent.getStringArrayListExtra("notification_urls");
        if (urls != null && getFragmentManager().findFragmentByTag("home") != null) {
            for (String url : urls) {
                runEvent(url);
            }
            // Storing null makes a later read of this intent find no links, so each link runs
            // once.
            intent.putStringArrayListExtra("notification_urls", null);
        }
    }

    /**
     * An activation link starts the activation of its code, an invitation link adds its e-mail
     * account, a stored event is resumed, and without any the login screen is shown.
     */
    private void showFirstScreen(Intent intent) {
        Uri data = intent.getData();
        // Without data the link is empty and matches neither case below, so the app falls through
        // to detecting a stored event.
        String link = data != null ? data.toString() : "";
        String activationPrefix = mApp.getAppActivationScheme() + "://act?";

        if (link.startsWith(activationPrefix)) {
            SyncFragment.startSyncFragmentWithActCode(link.substring(activationPrefix.length()), false);
        } else if (link.contains("invite?") && data.getQueryParameter("invitationToken") != null) {
            openInvitations(data.getQueryParameter("email"), data.getQueryParameter("invitationToken"));
        } else {
            // Runs asynchronously: onSuccess gets the event to resume, and onError, meaning there
            // is none, shows the login screen.
            new DetectActivationTask() {
                @Override
                protected void onSuccess(PrireRoEvent event) {
                    SyncFragment.startSyncFragmentWithPendingEvent(event);
                }

                @Override
                protected void onError(Throwable error) {
                    PrireRoLog.i(TAG, "No event to resume: " + error.getMessage());
                    showFullScreenFragment(new LoginFragment(), "login");
                }
            }.execute();
        }
    }

    /**
     * Stores the e-mail account of an invitation link and lists its invitations.
     */
    public void openInvitations(final String email, final String token) {
        // The me document is loaded off the UI thread the first time.
        new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                MeDocument.getMeDocument().storeEmailAccount(email, token);
            }

            @Override
            protected void onSuccess() {
                showInvitations(email);
            }

            @Override
            protected void onError(Throwable error) {
                PrireRoLog.e(TAG, "Unable to store the e-mail account", error);
                showInvitations(email);
            }
        }.execute();
    }

    private void showInvitations(String email) {
        // The arguments tell the pager to open on its invitations and name the account that was
        // just added.
        CoreFragment events = new EventsInvitationsPagerFragment();
        Bundle args = new Bundle();
        args.putBoolean("show_invitations", true);
        args.putString(EventsInvitationsPagerFragment.NEW_ACCOUNT, email);
        events.setArguments(args);
        showFullScreenFragment(events, "events");
    }

    /**
     * Keeps at most one fragment in the full-screen container by removing the current one in the
     * same transaction. It commits allowing state loss because it is called from asynchronous
     * callbacks, which may run after onSaveInstanceState, when a plain commit would throw.
     */
    private void showFullScreenFragment(Fragment fragment, String tag) {
        FragmentManager fm = getFragmentManager();
        Fragment previous = fm.findFragmentById(R.id.fullscreen_container);
        android.app.FragmentTransaction transaction = fm.beginTransaction();
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(R.id.fullscreen_container, fragment, tag).commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsAppForeground = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is already false while the pause is under way.
        mIsAppForeground = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with onCreate, which hands this URI back to the application so the last nav can
        // be replayed after a recreation.
        outState.putString(BundleKeys.App.LAST_NAV_FRAGMENT_URI, mApp.getLastNavFragmentUri());
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate, so that broadcasts no longer reach
        // this destroyed activity.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(mExecuteFunctionReceiver);
        broadcastManager.unregisterReceiver(mStartBeaconServiceReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so the length is checked
        // before the first entry is read.
        if (requestCode == BEACONS_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ServiceManager.getInstance().startBeaconsDispatcherService();
        }
    }

    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {
            closeNavDrawer();
            return;
        }
        // A CoreFragment that returns true has consumed the press, for example to go back inside
        // itself.
        Fragment top = getTopFragment();
        if (top instanceof CoreFragment && ((CoreFragment) top).onBackPressed()) {
            return;
        }
        // The screens live in the framework fragment manager, whose back stack is popped first, as
        // Activity.onBackPressed does (a host may replace that with a plain finish).
        if (!getFragmentManager().isStateSaved() && getFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The fragment the user sees: a full screen one first, then the navs, then home.
     */
    public Fragment getTopFragment() {
        FragmentManager fm = getFragmentManager();
        // The order decides what wins: a visible full-screen login hides everything, then the
        // second nav, the first nav and home. If none is visible the result is null.
        for (int container : new int[]{R.id.fullscreen_container, R.id.nav_container2, R.id.nav_container, R.id.home_container}) {
            Fragment fragment = fm.findFragmentById(container);
            // isVisible leaves out fragments that are added but hidden or whose view is gone.
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Runs a link as if it came from the screen on top.
     */
    public void runEvent(String url) {
        if (Strings.isNullOrEmpty(url)) {
            return;
        }
        // The top fragment is passed as found, so a link run while nothing is visible gets null as
        // its screen.
        PrireRoUri.parse(url).getFunction().execute(getTopFragment(), this);
    }

    public boolean isNavDrawerOpen() {
        // Only the start-edge drawer counts; a layout with sliding panels and no drawer always
        // reports closed.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * With a drawer the drawer closes; the sliding panes are closed only when the layout has no
     * drawer.
     */
    public void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (mSlidingNavPanels != null) {
            mSlidingNavPanels.closePane();
        }
    }

    public MultiplePanelsLayout getSlidingNavPanels() {
        return mSlidingNavPanels;
    }

    public void openSlidingPanes() {
        if (mSlidingNavPanels != null) {
            mSlidingNavPanels.openPane();
        }
    }

    /**
     * Shows or hides the second pane of the tablet layout; phones have none.
     */
    public void showHideSlidingPanels(boolean show) {
        if (mSlidingNavPanels != null) {
            // Assumes the panels layout holds a view with the id sliding_pane_navs.
            android.view.View secondPane = mSlidingNavPanels.findViewById(R.id.sliding_pane_navs);
            secondPane.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    public void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The menu-like home shows the event's menu itself, so the side menu is locked away while it
     * is on screen.
     */
    public void setEnumHomeVisible(boolean visible) {
        if (mDrawerLayout != null) {
            // Locked closed also stops the user from swiping the side menu open; unlocked restores
            // both swipe and toggle.
            mDrawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void hideBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back, so it also closes the drawer, lets the top screen handle it
        // and pops the back stack.
        onBackPressed();
        return true;
    }

    /**
     * Themes the action bar as the active event's theme says.
     */
    public void themeActionBar() {
        // Uses the default directives of the active event's theme.
        themeActionBar(ThemeHelper.getInstance().getEventTheme().getDefault());
    }

    /**
     * Colours the action bar with the "navigation_bar" directives of a nav's theme.
     */
    public void themeActionBar(JsonNode navDirectives) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null || navDirectives == null) {
            return;
        }
        // Theming also shows the bar, since a screen may have hidden it.
        setActionBarVisible(true);
        // path() gives a missing node instead of null, and its text is empty, so a missing colour
        // is skipped below.
        JsonNode bar = navDirectives.path("navigation_bar");
        String background = bar.path("background_color").asText();
        if (!Strings.isNullOrEmpty(background)) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(background)));
        }
        String fontColor = bar.path("font_color").asText();
        if (!Strings.isNullOrEmpty(fontColor) && actionBar.getTitle() != null) {
            // The title is escaped so its own markup shows as text. For example, font colour
            // "#ff0000" and title "A & B" give "<font color='#ff0000'>A &amp; B</font>".
            actionBar.setTitle(Html.fromHtml("<font color='" + fontColor + "'>" + Html.escapeHtml(actionBar.getTitle()) + "</font>"));
        }
    }
}
