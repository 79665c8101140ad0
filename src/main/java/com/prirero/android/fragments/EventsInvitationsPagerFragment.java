/*
 * Builds the lists for a screen of events installed on the device and invitations fetched for each
 * stored account. Both kinds are turned into adapter row infos on background tasks before the view
 * shows them. loadEventInvitationList shows the row infos cached in the two protected lists when
 * they are non-empty and otherwise starts the loaders, whose conversion tasks fill those caches.
 * The options menu switches between the add and accounts items and an expanded SearchView, whose
 * text is kept in currentSearchQuery and passed to the view's filter. Back presses close search
 * first, then act on whether a fragment tagged "home" exists.
 */
package com.prirero.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.tasks.LoadIntalledEventsTask;
import com.prirero.android.tasks.LoadInvitationsFromThirdPartyLoginTask;
import com.prirero.android.tasks.LoadInvitationsTask;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.views.EventsInvitationsPagerFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class EventsInvitationsPagerFragment extends CoreFragment{

    /**
     * Argument key holding an account id; when that account's invitations arrive as exactly one,
     * it is installed at once and the key is removed.
     */
    public static final String NEW_ACCOUNT = "new_account";
    public static final String SHOW_INVITATIONS = "show_invitations";
    /**
     * Row infos built from installed events; when non-empty, loadEventInvitationList shows them
     * instead of querying the events again.
     */
    protected List<EventAdapter.EventRowInfo> mEventRowInfosForEvents = new ArrayList<EventAdapter.EventRowInfo>();
    /**
     * Row infos built from invitations; each account's task appends its own batch, so this grows
     * across all accounts.
     */
    protected List<EventAdapter.EventRowInfo> mEventRowInfosForInvitations = new ArrayList<EventAdapter.EventRowInfo>();
    protected EventsInvitationsPagerFragmentView mView;
    /**
     * Set in onCreateView: true only when the app has an active event whose initial load has
     * completed; onResume and onPause read it to decide the back button.
     */
    protected boolean mActivatedActiveEventAtStart;
    /**
     * A new receiver is created in each onStart and unregistered in onStop, so one registration
     * exists per start/stop cycle.
     */
    protected BroadcastReceiver mThemeUpdateReceiver;

    private MenuItem addEventButton;
    private MenuItem searchButton;
    private SearchView searchView;
    /**
     * Last text typed into search; it outlives menu rebuilds so setNavMenu can reopen search with
     * the same query.
     */
    protected String currentSearchQuery;
    private MenuItem accountsButton;
    /**
     * Set by onDestroyView and consumed by the next call to onCreateAnimator.
     */
    private boolean viewsHaveBeenDestroyed;

    private static final String BREAD_CRUMB_NAME = "event list";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOwnToolbar(false);
    }

    @Override
    public void onStop() {
        // Unregisters the receiver created in onStart so theme broadcasts no longer reach the
        // views of a stopped fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThemeUpdateReceiver);
        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStop();
    }

    @Override
    public void onStart() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStart();
        registerBackPressedListener();

        // Any local broadcast with the theme-updated action re-themes the views held in mView;
        // mView is assigned in onCreateView, which runs before onStart.
        mThemeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mView.reThemeViews();

            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThemeUpdateReceiver,
            new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Recomputed each time the view is created, so it reflects the active event at that moment
        // rather than when the fragment was created.
        mActivatedActiveEventAtStart = mApp.getActiveEvent()!=null && mApp.getActiveEvent().getInitialLoadCompleted();

        View view = inflateFragmentView(inflater, container, R.layout.fragment_events);
        mView = new EventsInvitationsPagerFragmentView(this,view);

        // Views are set up before loading so the load callbacks have lists to write into; when
        // cached row infos exist, they are redisplayed without a new query.
        mView.setupViews();
        loadEventInvitationList();
        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }



    @Override
    public void onResume() {
        super.onResume();

        // Hide the back button in this view if the entry view is active event
        if (!isActivatedActiveEventAtStart()) {
            getPrireRoActivity().hideBackButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Show the back button when navigating away if it was hidden
        if (!isActivatedActiveEventAtStart()) {
            getPrireRoActivity().showBackButton();
        }
    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().findBundled("eventslist.title"));
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        // Only an entering transition that follows a destroyed view gets the freeze animator; the
        // flag is cleared on every call. Example: onDestroyView sets it true, the next enter gets
        // freeze, and any later enter uses the default animation.
        boolean shouldNotAnimate = enter && viewsHaveBeenDestroyed;
        viewsHaveBeenDestroyed = false;
        return shouldNotAnimate ?
            AnimatorInflater.loadAnimator(getActivity(), R.animator.freeze) :
            super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewsHaveBeenDestroyed = true;
    }

    @Override
    public void setNavMenu() {
        getActionBar().show();
        // The menu is rebuilt on every call, so old items are cleared first and the button fields
        // are reassigned below.
        clearMenu();
        Menu menu = inflateMenu(R.menu.add_event_menu);
        addEventButton = menu.findItem(R.id.menu_add_event);
        addEventButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The transaction runs through AppHelper.onActivityVisible, which supplies the
                // FragmentManager it is committed on.
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {
                        LoginFragment loginFragment = new LoginFragment();
                        // Removes this fragment and adds the login fragment in one back-stack
                        // entry named "login", so a back press reverses both steps.
                        currentFragmentManager.beginTransaction().
                            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                            remove(EventsInvitationsPagerFragment.this).
                            add(R.id.fullscreen_container, loginFragment, "login").
                            addToBackStack("login").commit();
                    }
                });

                return true;
            }
        });

        accountsButton = menu.findItem(R.id.menu_accounts);
        accountsButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager currentFragmentManager) {

                        currentFragmentManager.beginTransaction().
                            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                            remove(EventsInvitationsPagerFragment.this).
                            add(R.id.fullscreen_container, new AccountsFragment() {
                                @Override
                                public void reloadEventList() {
                                    EventsInvitationsPagerFragment.this.reloadEventInvitationList();
                                }
                            }, "accounts").
                            addToBackStack("accounts").commit();
                    }
                });
                return false;
            }
        });
        // Makes the accounts item visible when the cached document holds at least one account;
        // with none, this line leaves its visibility as the menu resource sets it.
        if(MeDocument.getCachedMeDocument().getAccounts().size()>0) {
            accountsButton.setVisible(true);
        }

        searchButton =  menu.findItem(R.id.search);
        searchView = (SearchView) searchButton.getActionView();
        // Typed queries get no suggestions from the keyboard.
        searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Submitting is reported as handled and does nothing else; filtering already
                // happens on every text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Stored so a rebuilt menu can restore it; every change, including an empty
                // string, refilters the view.
                currentSearchQuery = s;
                mView.filter(s);
                return true;
            }
        });
        // Keep the search view open while a query is present
        if (!Strings.isNullOrEmpty(currentSearchQuery))
        {
            // submit is false, so the query is only restored and not submitted; clearing focus
            // follows, and showSearchView then hides the other items.
            searchView.setQuery(currentSearchQuery, false);
            searchView.clearFocus();
            showSearchView();
        } else {
            mView.showFabSearchButton();
            hideSearchView();
        }
    }

    @Override
    public boolean onBackPressed() {

        // true means the press was consumed here.
        boolean stopOnBackPressOnActivity = false;
        Fragment home = getFragmentManager().findFragmentByTag("home");

        // Order matters: open search is closed first. If a "home" fragment exists, this fragment
        // removes itself only when the back stack is empty; otherwise false is returned. Example:
        // search hidden, home present, two back-stack entries, so the result is false. With no
        // home fragment, the task is sent to the background.
        if (searchButton !=null && searchButton.isVisible())
        {
            hideSearchView();
            stopOnBackPressOnActivity = true;
        } else
        if(home!=null) {
            getPrireRoActivity().themeActionBar();
            int numberOfFragmentsInStack = getFragmentManager().getBackStackEntryCount();
            if(numberOfFragmentsInStack == 0) {
                getFragmentManager().beginTransaction().remove(this).commit();
                stopOnBackPressOnActivity = true;
            }

        } else {
            getActivity().moveTaskToBack(true);
            stopOnBackPressOnActivity = true;
        }
        return stopOnBackPressOnActivity;
    }

    public boolean isActivatedActiveEventAtStart() {
        return mActivatedActiveEventAtStart;
    }

    /**
     * Needs setNavMenu to have run, since all three menu fields and searchView come from it. Hides
     * accounts and add, then expands search; setIconified(false) opens the text field.
     */
    public void showSearchView()
    {
        accountsButton.setVisible(false);
        addEventButton.setVisible(false);
        searchButton.setVisible(true);
        searchButton.expandActionView();
        searchView.setIconified(false);

    }

    public void hideSearchView()
    {
        mView.showFabSearchButton();
        // Setting an empty query goes through the query text listener, which clears
        // currentSearchQuery and resets the view's filter.
        this.searchView.setQuery("", false);
        accountsButton.setVisible(true);
        addEventButton.setVisible(true);
        this.searchButton.setVisible(false);
    }

    /**
     * Clears both caches and the view's lists so loadEventInvitationList takes its loading
     * branches instead of reusing old rows.
     */
    public void reloadEventInvitationList() {

        mEventRowInfosForEvents.clear();
        mEventRowInfosForInvitations.clear();
        mView.cleanLists();
        loadEventInvitationList();
    }

    /**
     * The events half and the invitations half run independently; each shows cached rows or starts
     * its own tasks, and results arrive whenever each task finishes.
     */
    public void loadEventInvitationList() {

        if(mEventRowInfosForEvents.size() > 0) {
            mView.showEventRowInfosInInstalledEvents(mEventRowInfosForEvents);
        }else {
            // Start time for the "Load installed event took" log line.
            final Date d1 = new Date();
            new LoadIntalledEventsTask() {
                @Override
                protected void onSuccess(Collection<PrireRoEvent> prireRoEvents) {
                        // A null or empty result shows the no-installed-event state; otherwise
                        // conversion to row infos goes to a background task.
                        if (prireRoEvents != null && !prireRoEvents.isEmpty()) {
                            Date d2 = new Date();
                            PrireRoLog.i(TAG, "Load installed event took " + (d2.getTime() - d1.getTime()) + " ms");
                            new EventToEventRowInfo(prireRoEvents).execute();
                        } else {
                            mView.noInstalledEvent();
                        }

                }
            }.execute();
        }
         // With no cached invitation rows, no accounts shows the no-account error; otherwise one
         // loader starts per account.
         if(mEventRowInfosForInvitations.size() > 0){
            mView.showEventRowInfosInInvitations(mEventRowInfosForInvitations);
        }else if(MeDocument.getCachedMeDocument().getAccounts().size() == 0){
            mView.noAccountError();
        }else {
             for(final MeDocument.AccountType accountType : MeDocument.getCachedMeDocument().getAccounts().values()){
                 if(accountType.getType() == MeDocument.AccountType.Type.Email){
                     // An expired email account shows the no-invitation error without a request;
                     // other accounts still load, so that error and other accounts' invitations
                     // can both appear.
                     if(accountType.expired ) {
                         mView.noInvitationError();
                     }else {
                         final Date d1 = new Date();
                         new LoadInvitationsTask(accountType.id, accountType.token) {

                             @Override
                             public void accountExpired() {
                                 // Posted to the main looper so the view is touched on the UI
                                 // thread whichever thread calls this.
                                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                                     @Override
                                     public void run() {
                                         mView.noInvitationError();
                                     }
                                 });
                             }

                             @Override
                             public void noInternet() {
                                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                                     @Override
                                     public void run() {
                                         mView.noInternetConnection();
                                     }
                                 });
                             }

                             @Override
                             protected void onSuccess(List<Invitation> invitations) {
                                 if (invitations != null) {
                                     // Auto-install only when exactly one invitation came back and
                                     // the NEW_ACCOUNT argument equals this account's id. Example:
                                     // NEW_ACCOUNT "a1" and account "a1" returns one invitation,
                                     // so its actcode is installed; two invitations, so nothing is
                                     // installed. The key is then removed so a reload does not
                                     // install again.
                                     if (invitations.size() == 1 && getArguments() != null && getArguments().getString(NEW_ACCOUNT) != null && getArguments().getString(NEW_ACCOUNT).equals(accountType.id)) {
                                         installInvitation(invitations.get(0).actcode);

                                         getArguments().remove(NEW_ACCOUNT);
                                     }
                                     Date d2 = new Date();
                                     PrireRoLog.i(TAG, "Load email invitations took " + (d2.getTime() - d1.getTime()) + " ms");
                                     new InvitationToEventRowInfo(invitations).execute();

                                 }
                             }
                         }.execute();
                     }
                 } else if(accountType.getType() == MeDocument.AccountType.Type.ThirdPartyClient){
                     final Date d1 = new Date();

                     new LoadInvitationsFromThirdPartyLoginTask(accountType.endpoint, accountType.credentials) {
                         @Override
                         protected void failed(int errCode) {
                             // On 401 a dialog is shown and the account is removed from the cached
                             // document and saved; a save failure is only printed. Other codes
                             // show a generic failure dialog.
                             if (errCode == 401) { //server has forgot this account
                                 ErrorUiNotifier.showDialogBundled(1704, "account.tpl.unauthorized");
                                 try {
                                     MeDocument.getCachedMeDocument().getAccounts().remove(accountType.id); //remove account
                                     MeDocument.getCachedMeDocument().saveMeDocument();
                                 } catch (LocalDbTask.LocalDbException e) {
                                     e.printStackTrace();
                                 }
                             } else
                                 ErrorUiNotifier.showDialogBundled(1703, "account.tpl.invitations_failed");
                         }

                         @Override
                         protected void success(ThirdPartyLoginResponse res) {

                             // A null response or null invitation list shows nothing and raises no
                             // error.
                             if (res == null || res.invitations == null)
                                 return;

                             if (res.invitations.size() == 1 && getArguments() != null && getArguments().getString(NEW_ACCOUNT) != null && getArguments().getString(NEW_ACCOUNT).equals(accountType.id)) {
                                 installInvitation(res.invitations.get(0).actcode);
                                 getArguments().remove(NEW_ACCOUNT);
                             }
                             Date d2 = new Date();
                             PrireRoLog.i(TAG, "Load third party login invitations took " + (d2.getTime() - d1.getTime()) + " ms");
                             new InvitationToEventRowInfo(res.invitations).execute();
                         }
                     }.execute();
                 }


             }

        }
    }

    private void installInvitation(String actcode) {
        // The active event is cleared before the sync starts with the activation code.
        mApp.setActiveEvent(null);
        SyncFragment.startSyncFragmentWithActCode(actcode, false);
    }


    /**
     * Converts one account's invitations to row infos in the background; onPreExecute stamps the
     * start for the timing log. The view receives only this batch, while the cache accumulates
     * batches from every account.
     */
    public class InvitationToEventRowInfo extends AsyncTask<Object, Void, List<EventAdapter.EventRowInfo>>{
        private Date start,end;
        private List<Invitation> invitations;

        public InvitationToEventRowInfo(List<Invitation> invitations){
            this.invitations = invitations;

        }

        @Override
        protected void onPreExecute(){
            start = new Date();
        }

        @Override
        protected List<EventAdapter.EventRowInfo> doInBackground(Object... params) throws Exception {

            List<EventAdapter.EventRowInfo> res = new ArrayList<EventAdapter.EventRowInfo>();

            // Both callers pass a non-null list, having checked it before constructing this task.
            for(Invitation invitation : invitations){
                res.add(EventAdapter.preCalculateRowInfoForInvitation(invitation));
            }

            return res;
        }

        @Override
        protected void onSuccess(List<EventAdapter.EventRowInfo> eventRowInfos){
            end = new Date();
            PrireRoLog.i(TAG, "Invitation to event info took "+ (end.getTime() - start.getTime()) + " ms" );
            mView.showEventRowInfosInInvitations(eventRowInfos);
            mEventRowInfosForInvitations.addAll(eventRowInfos);

        }
    }

    /**
     * Same pattern as InvitationToEventRowInfo for installed events, except there is a single
     * batch, which fills the events cache.
     */
    public class EventToEventRowInfo extends AsyncTask<Object, Void, List<EventAdapter.EventRowInfo>>{
        private Date start,end;
        private Collection<PrireRoEvent> prireRoEvents;

        public EventToEventRowInfo(Collection<PrireRoEvent> prireRoEvents){
            this.prireRoEvents = prireRoEvents;
        }

        @Override
        protected void onPreExecute(){
            start = new Date();
        }

        @Override
        protected List<EventAdapter.EventRowInfo> doInBackground(Object... params) throws Exception {

            List<EventAdapter.EventRowInfo> res = new ArrayList<EventAdapter.EventRowInfo>();

            for(PrireRoEvent event : prireRoEvents){
                res.add(EventAdapter.preCalculateRowInfoForEvent(event));
            }

            return res;
        }

        @Override
        protected void onSuccess(List<EventAdapter.EventRowInfo> eventRowInfos){
            end = new Date();
            PrireRoLog.i(TAG, "Events to event info took "+ (end.getTime() - start.getTime()) + " ms" );
            mEventRowInfosForEvents.addAll(eventRowInfos);
            mView.showEventRowInfosInInstalledEvents(eventRowInfos);
        }
    }


}
