/*
 * Shows a sorted list of event rows through an EventInvitationListFragmentView wrapper, and keeps
 * the rows and scroll callbacks on the fragment so that values given before the view exists are
 * applied in onCreateView. Empty or failed states become error panels whose buttons either swap
 * the fragment in fullscreen_container for a login or accounts screen or open Wi-Fi settings.
 * Opening an event either re-themes the action bar for the already loaded active event or starts a
 * sync for it. RemoveEventTask stops syncing, drops the event from the active slot and the UI if
 * it is active, and saves the cached me document without it.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.prirero.android.R;
import com.prirero.android.adapters.recyclerviews.EventAdapter;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.views.EventInvitationListFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventInvitationListFragment extends CoreFragment {
    protected static final String TAG = EventInvitationListFragment.class
            .getSimpleName();

    /**
     * Null until onCreateView runs, which is why the public setters check it before using it.
     */
    protected EventInvitationListFragmentView mView;
    private ObservableScrollViewCallbacks mObservableScrollViewCallbacks;
    /**
     * The fragment's own sorted copy of the rows. It outlives the view and is handed back to each
     * new view in onCreateView.
     */
    private List<EventAdapter.EventRowInfo> eventRowInfos;

    /**
     * The arguments bundle is empty, so every instance starts the same way.
     */
    public static EventInvitationListFragment newInstance() {
        EventInvitationListFragment eventsListFragment = new EventInvitationListFragment();

        Bundle args = new Bundle();
        eventsListFragment.setArguments(args);

        return eventsListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false, false);
        setOwnToolbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupViews must run before the scroll callbacks and rows are applied, so that both land
        // on views that are already set up.
        View view = inflateFragmentView(inflater, container, R.layout.fragment_events_list);
        mView = new EventInvitationListFragmentView(this, view);
        mView.setupViews();
        if (mObservableScrollViewCallbacks != null) {
            mView.setScrollViewCallbacks(mObservableScrollViewCallbacks);
        }

        if (eventRowInfos != null) {
            mView.setEventRowInfos(eventRowInfos);
        }
        return mView.getView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the list layout after a configuration change such as rotation.
        mView.setLayoutManager();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setTitle() {
        setTitle(getTrHelper().findBundled("eventslist.title"));
    }

    //Don't set the nav menu for this fragment
    @Override
    public void setNavMenu() {

    }

    /**
     * Delegates to the view, so this may only be called once onCreateView has run.
     */
    public void cleanList() {
        mView.cleanList();
    }

    /**
     * The field list is reused and refilled. Passing [B, A] clears it, copies both rows in, and
     * sorts them with EventRowComparator. The view gets the rows only if it already exists;
     * otherwise onCreateView picks them up later.
     */
    public void showEventRowInfos(List<EventAdapter.EventRowInfo> evRowInfos) {

        if (eventRowInfos == null) {
            eventRowInfos = new ArrayList<>();
        }

        // Clearing first makes each call replace the rows instead of appending to them. Because
        // addAll is called on the argument, a null argument throws.
        eventRowInfos.clear();
        eventRowInfos.addAll(evRowInfos);

        //Sort the list with the event row comparator
        Collections.sort(eventRowInfos, new EventAdapter.EventRowComparator());
        if (mView != null) {
            mView.setEventRowInfos(eventRowInfos);
        }
    }

    /**
     * The parameter shadows the field. showEventRowInfos copies it into the field.
     */
    public void showEventRowInfosForInvitations(List<EventAdapter.EventRowInfo> eventRowInfos) {
        showEventRowInfos(eventRowInfos);

        //If there were no invitations, display the proper error message.
        if (mView != null && mView.getInvitationsCount() == 0) {
            // The emptiness check reads the view's invitation count, so no error panel is shown
            // while the view does not exist.
            noInvitationError();
        }
    }


    /**
     * Display the event which the user has clicked on the event list.
     */
    public void openEvent(PrireRoEvent event) {
        // Two fragment managers are used: the activity's manager drives the container changes,
        // while the "home" lookup goes through this fragment's own manager.
        FragmentManager fragmentManager = getActivityFragmentManager();
        Fragment home = getFragmentManager().findFragmentByTag("home");
        // The fullscreen fragment is removed unless the top back stack entry is named "events".
        if (!backStackContainsEventList(fragmentManager)) {
            Fragment fullScreenFragment = fragmentManager.findFragmentById(R.id.fullscreen_container);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fullScreenFragment);
            fragmentTransaction.commit();
        }
        // Only an equal, fully loaded active event whose home fragment is present skips a new
        // sync. Any other case, including no active event, restarts the sync with this event
        // pending.
        if (mApp.getActiveEvent() != null && mApp.getActiveEvent().equals(event) && mApp.getActiveEvent().getInitialLoadCompleted() && home != null) {
            getPrireRoActivity().themeActionBar();
        } else {
            SyncFragment.startSyncFragmentWithPendingEvent(event);
        }


    }

    private boolean backStackContainsEventList(FragmentManager fragmentManager) {
        // Looks only at the newest back stack entry. An empty back stack gives false.
        return fragmentManager.getBackStackEntryCount() > 0 && fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equals("events");
    }

    /**
     * Installs an invitation.
     */
    public void installInvitation(String actcode) {
        // The active event is cleared before the sync starts, so no earlier event stays active
        // while the activation code is installed.
        mApp.setActiveEvent(null);
        SyncFragment.startSyncFragmentWithActCode(actcode, false);
    }


    /**
     * Error panel for a missing account. Its button opens the login screen.
     */
    public void noAccountError() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        };
        mView.showError(
                TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noaccounts.button"),
                onClickListener
        );
    }

    public void noInvitationError() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // final so that the anonymous AccountsFragment below can capture it.
                final Fragment fragment;
                // When the check passes, the fragment to replace is this fragment's parent.
                // Otherwise it is whatever fills fullscreen_container in the activity.
                if (DeviceHelper.isJellyBeanMR1()) {
                    fragment = getParentFragment();
                } else {
                    fragment = getPrireRoActivity().getFragmentManager()
                            .findFragmentById(R.id.fullscreen_container);
                }
                // Swaps that fragment for an AccountsFragment and adds the step to the back stack
                // as "accounts", so Back returns to it. The override lets the accounts screen ask
                // the pager to reload its lists.
                getActivity().getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).remove(
                        fragment).add(R.id.fullscreen_container,
                        new AccountsFragment() {
                            @Override
                            public void reloadEventList() {
                                // Guards against a null parent. The cast requires the captured
                                // fragment to be an EventsInvitationsPagerFragment.
                                if (fragment != null)
                                    ((EventsInvitationsPagerFragment) fragment).reloadEventInvitationList();
                            }
                        }
                        , "accounts").addToBackStack("accounts").commit();
            }
        };
        mView.showError(
                TrHelper.getInstance().findBundled("eventslist.invitations.noevents.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noevents.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.noevents.button"),
                onClickListener
        );
    }

    public void noInternetConnection() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new-task flag is set on the intent before it is resolved and started.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting the activity only when some activity resolves the intent avoids
                // ActivityNotFoundException on devices without a Wi-Fi settings screen.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        };
        mView.showError(
                TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.title"),
                TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.invitations.nointernet.button"),
                onClickListener
        );
    }

    /**
     * Error panel for an empty installed-events list. Like noAccountError, its button leads to
     * login.
     */
    public void noInstalledEvent() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginFragment();
            }
        };
        mView.showError(
                TrHelper.getInstance().findBundled("eventslist.installed.noevents.title"),
                TrHelper.getInstance().findBundled("eventslist.installed.noevents.subtitle"),
                TrHelper.getInstance().findBundled("eventslist.installed.noevents.button"),
                onClickListener
        );

    }

    /**
     * Removes the current fullscreen fragment and adds a fresh LoginFragment tagged "login" on the
     * back stack, so Back restores the removed fragment.
     */
    private void openLoginFragment() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        Fragment parentFragment = fragmentManager.findFragmentById(R.id.fullscreen_container);

        LoginFragment loginFragment = new LoginFragment();

        fragmentManager.beginTransaction().
                remove(parentFragment).
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                add(R.id.fullscreen_container, loginFragment, "login").
                addToBackStack("login").
                commit();
    }


    /**
     * The callbacks are stored so that onCreateView applies them if the view does not exist yet.
     * If it does exist, they are applied right away.
     */
    public void setScrollViewCallbaks(
            ObservableScrollViewCallbacks observableScrollViewCallbacks) {
        mObservableScrollViewCallbacks = observableScrollViewCallbacks;
        if (mView != null) {
            mView.setScrollViewCallbacks(mObservableScrollViewCallbacks);
        }
    }

    /**
     * Async task to delete an event asynchronously. If the event to delete is
     * the active event, the task clears the active event and removes the
     * 'home' and 'spotman' fragments from the UI.
     */
    public static class RemoveEventTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The event to delete from the me document.
         */
        private PrireRoEvent mEvent;
        /**
         * Used to find and remove the "home" and "spotman" fragments.
         */
        private FragmentManager mFragmentManager;
        protected Boolean mIsActiveEvent; //Determines if the event to delete is the currently active event



        public RemoveEventTask(PrireRoEvent event, FragmentManager fragmentManager) {
            this.mEvent = event;
            this.mFragmentManager = fragmentManager;

            //Get the currently active event and also determine whether the event to delete is the active event
            PrireRoEvent activeEvent = mApp.getActiveEvent();
            // Decided once, when the task is built, not when it runs. A later change of active
            // event does not affect this task.
            mIsActiveEvent = activeEvent != null && activeEvent.equals(mEvent);
        }

        @Override
        protected Boolean doInBackground(Object... params) throws Exception {
            //Stop syncing before removing the event
            mSmgr.sleep();
            // Both calls happen before any change to the me document.
            mSmgr.stopChangesFeed();

            //Clear the active event before removing it from the me document
            if (mIsActiveEvent) {
                // Fragments are removed only when the deleted event was the active one; otherwise
                // the UI is left alone.
                mApp.setActiveEvent(null);

                //Remove the home and spotman fragments
                Fragment spotmanFragment = mFragmentManager
                        .findFragmentByTag("spotman");
                Fragment homeFragment = mFragmentManager
                        .findFragmentByTag("home");
                // Either may be missing, as when the event's sync never reached its home screen.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                if (spotmanFragment != null) {
                    transaction.remove(spotmanFragment);
                }
                if (homeFragment != null) {
                    transaction.remove(homeFragment);
                }
                // commitAllowingStateLoss does not throw if the activity's state has already been
                // saved.
                transaction.commitAllowingStateLoss();
            }
            // Removes the event from the cached me document and then persists it. The order
            // matters: saving first would store the document with the event still in it.
            MeDocument me = MeDocument.getCachedMeDocument();
            me.removeEvent(mEvent);
            me.saveMeDocument();
            return true;
        }

        @Override
        protected void onError(final Throwable t) {
            // Logs the cause and shows a bundled "deletion failed" dialog.
            PrireRoLog.e(TAG, "Unable to delete event", t);
            ErrorUiNotifier.showDialogBundled(1200,
                    "general.deletion_failed");
        }
    }

    /**
     * Filtering is passed to the view only if it exists. The search string is not stored, so a
     * filter set before the view is created is lost.
     */
    public void filter(String searchString) {
        if(mView != null) {
            mView.filter(searchString);
        }
    }
}
