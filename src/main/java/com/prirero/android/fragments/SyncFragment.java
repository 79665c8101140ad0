/*
 * Drives activating an event and its first data load while a full-screen progress screen is shown.
 * One path activates by code, chaining node lookup, code activation, event activation and kickback
 * loading. The other activates an already known pending event directly. Both paths post
 * EVENT_LOADING to a static SyncHandler, which works as a state machine keyed by SyncActions
 * codes. That step sets up globals, takes a loading lock, runs before-start navs and starts
 * loadEventData, which waits for replication, indexes views, loads global documents and fetches
 * navs, then posts COMPLETED; COMPLETED polls until the before-start navs are done and then swaps
 * in the home nav. Any failure ends in BACK_TO_PREVIOUS_PAGE, and the handler only acts on the
 * fragment last attached, except for CLEAN_LOCKS.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crittercism.app.Crittercism;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.appscripts.context.AsActPax;
import com.prirero.android.appscripts.context.AsEvent;
import com.prirero.android.appscripts.context.AsSettings;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dialogs.NoInternetDialog;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.ActivatedPersonExtensionsHelper;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NavEventsUtils;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ActivatedPersonExtensions;
import com.prirero.android.models.ActivationStats;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.DeviceStatus;
import com.prirero.android.models.EventDocument;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.tasks.ActivateByCodeTask;
import com.prirero.android.tasks.ActivateEventTask;
import com.prirero.android.tasks.BackEndTask;
import com.prirero.android.tasks.FetchAllNavsTask;
import com.prirero.android.tasks.FindNodeTask;
import com.prirero.android.tasks.IndexAllViewsTask;
import com.prirero.android.tasks.LoadKickbackTask;
import com.prirero.android.tasks.ReloadThemeTask;
import com.prirero.android.ui.views.SyncFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds per-load timing and blocker state on the instance, while the handler, the service manager
 * and the application are shared singletons that outlive any one instance.
 */
public class SyncFragment extends CoreFragment {

    /**
     * Label of the breadcrumb left with the crash reporter in onStart and onStop, so that a report
     * can be tied to this loading screen.
     */
    private static final String BREAD_CRUMB_NAME = "event data loading";
    protected static final String TAG = SyncFragment.class.getSimpleName();
    /**
     * Argument key storing whether the screen was opened from login; it is written as the negation
     * of openedFromEventList and read by isFromLoginScreen to choose where backToPreviousPage
     * goes.
     */
    private static final String OPEN_FROM_LOGIN_SCREEN = "open_from_login_screen";
    protected BroadcastReceiver mThemeUpdateReceiver;
    protected SyncFragmentView mView;
    /**
     * Event to activate without a code; CHECK_ACTIVE_EVENT checks it before any code, and
     * EVENT_LOADING clears it once loading starts.
     */
    protected PrireRoEvent mPendingEvent;
    protected final ServiceManager mSmgr = ServiceManager.getInstance();
    /**
     * True when the active event's bootstrap config carries a database snapshot; computed in
     * EVENT_LOADING.
     */
    protected boolean mDbSnapshotAvailable;
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Static, so one handler serves every instance and survives configuration changes; attach and
     * detach choose which fragment receives its messages, and messages arriving while none is
     * attached are dropped, apart from CLEAN_LOCKS.
     */
    protected static final SyncHandler mHandler = new SyncHandler();


    /**
     * Whole seconds spent loading kickbacks; only the activation-code path sets it, so a null
     * value marks a pending-event load and stops activation stats from being saved.
     */
    private Integer kickbackDuration;
    /**
     * Whole seconds from replStart to replEnd, computed in saveActStats.
     */
    private Integer replicationDuration;
    /**
     * Whole seconds from replEnd until view indexing succeeds.
     */
    private Integer viewCalculationDuration;
    /**
     * Set when kickbacks finish and EVENT_LOADING is posted, and taken as the start of
     * replication.
     */
    private Date replStart;
    /**
     * Set when view indexing starts, which happens only after all replications have finished.
     */
    private Date replEnd;

    /**
     * Share of the 0 to 100 progress bar left for view indexing after the download phase.
     */
    private final int CALCULATION_TIME_VALUE = 20;
    /**
     * Download progress is scaled into 0 to 80 (100 minus 20); for example 50 of 200 documents
     * gives 50 * 80 / 200 = 20.
     */
    private final long DOCS_LOADING_MAX_VALUE = PROGRESSBAR_MAX_VALUE - CALCULATION_TIME_VALUE;

    public static final String NAV_NAME = "instantiation_nav";
    public static final long PROGRESSBAR_MAX_VALUE = 100L;
    /**
     * Fires each time a before-start nav announces completion on the local "before_start_executed"
     * broadcast and runs the next one, so the navs execute one at a time until none remain.
     */
    private BroadcastReceiver mBeforeStartExecutedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            safelyExecuteBeforeStartNav();
        }
    };

    /**
     * Starts activation with a code once an activity is visible. When offline it only shows the
     * no-internet dialog; otherwise it clears the back stack, removes whatever fills the
     * full-screen container and adds a new instance with the code as argument.
     */
    public static void startSyncFragmentWithActCode(final String actcode, final boolean openedFromEventList) {

        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            public void onAppVisible(FragmentManager currentFragmentManager) {
                if (!NetworkHelper.isOnline()) {
                    NoInternetDialog noInternetDialog = new NoInternetDialog();
                    noInternetDialog.show(currentFragmentManager, "no_internet_dialog");

                } else {
                    // Replace loading with code fragment (send actcode parameter)
                    FragmentHelper.clearFragmentsBackStack(currentFragmentManager);
                    // Looked up after the back stack is cleared, so the fragment removed is the
                    // one then on screen.
                    Fragment previousFragment = currentFragmentManager.findFragmentById(R.id.fullscreen_container);

                    CoreFragment sync = new SyncFragment();

                    Bundle args = new Bundle();
                    args.putString("actcode", actcode);
                    // Opened from the event list means not from login; isFromLoginScreen reads
                    // this flag back.
                    args.putBoolean(OPEN_FROM_LOGIN_SCREEN, !openedFromEventList);

                    sync.setArguments(args);
                    FragmentTransaction transaction = currentFragmentManager.beginTransaction();
                    if (previousFragment != null) {
                        transaction.remove(previousFragment);
                    }
                    transaction.add(R.id.fullscreen_container, sync, "sync");
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Starts loading an already activated event without checking the network; the event travels
     * through a field rather than the arguments, and commitAllowingStateLoss lets the transaction
     * run even after the activity state has been saved.
     */
    public static void startSyncFragmentWithPendingEvent(final PrireRoEvent event) {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                FragmentHelper.clearFragmentsBackStack(currentFragmentManager);
                CoreFragment sync = new SyncFragment();
                ((SyncFragment) sync).setPendingEvent(event);
                currentFragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.fullscreen_container, sync, "sync")
                        .commitAllowingStateLoss();
            }
        });
    }

    private void setPendingEvent(PrireRoEvent event) {
        this.mPendingEvent = event;

    }

    /**
     * Code read from the arguments in onCreate; mActcode below instead holds the last code passed
     * to checkCode, which is reused once the blockers are agreed.
     */
    protected String actcode;
    protected String mActcode;
    /**
     * Becomes true after the user passes the last blocker dialog, and is handed to the node info
     * on the next checkCode.
     */
    protected boolean mAgreedBlockers;
    /**
     * Blockers returned by the last activation attempt; showBlockerDialog walks them by index,
     * starting at 0.
     */
    protected List<BlockersInfo.Blocker> mBlockers;

    /**
     * Prepares a fresh load: clears the previous event's home and menu fragments and its theme,
     * reads the code, registers two local receivers and attaches the handler. onDestroy
     * unregisters both receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove the home-spotman pair left from a previous event
        cleanHomeSpotman();

        // Dropped before the new event loads, so its own theme can be applied later by
        // reloadTheme.
        mThemeHelper.resetEventTheme();

        if (getArguments() != null && getArguments().getString("actcode") != null) {
            actcode = getArguments().getString("actcode");
        }

        setOwnToolbar(false);

        // Register the receiver for before_start_executed event
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBeforeStartExecutedReceiver, new IntentFilter("before_start_executed"));

        // Re-themes the current view whenever the changes feed reports a theme update; it uses
        // mView, which onCreateView sets.
        mThemeUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mView.reThemeViews();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mThemeUpdateReceiver, new IntentFilter("com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION"));

        // Makes this instance the target of every later handler message, replacing any instance
        // attached before.
        mHandler.attach(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks the splash as not rendered, so that reThemeViews draws it again for the new
        // configuration.
        mView.getViewHolder().splash.setAlreadyRendered(false);
        mView.reThemeViews();
    }

    @Override
    public void onStart() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStart();
        registerBackPressedListener();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hide the action bar
        getActionBar().hide();

    }

    /**
     * A non-null mView means the view is being rebuilt for the same instance, as on rotation; then
     * loading is already running and only the progress bar is shown again, while a first creation
     * posts CHECK_ACTIVE_EVENT to start the flow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a black, title-less theme whatever the event theme is.
        View view = inflateThemedView(container, inflater, R.layout.fragment_sync, android.R.style.Theme_Black_NoTitleBar, false);

        boolean screenRotation = false;
        if (mView != null) {
            screenRotation = true;
        }
        mView = new SyncFragmentView(this, view);
        if (!screenRotation) {
            mHandler.sendEmptyMessage(SyncActions.CHECK_ACTIVE_EVENT);
        } else {
            mView.showProgressBar();
        }
        return mView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getPrireRoActivity() != null) {
            getPrireRoActivity().setActionBarVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            // Hides any open keyboard bound to this view when the screen is paused.
            DeviceHelper.hideKeyboard(getActivity(), mView.getView());
        }
    }

    @Override
    public void onStop() {

        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only the instance still attached to the handler clears it, so an older instance destroyed
     * after a newer one has attached leaves the newer instance's messages intact.
     */
    @Override
    public void onDestroy() {
        mView.destroyView();

        if (mHandler.sync == this) {
            // Pending messages are removed before detaching, then CLEAN_LOCKS is posted; it is the
            // only message handled with no fragment attached, and it releases the loading lock and
            // clears the replicating flag.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.detach();
            mHandler.sendEmptyMessage(SyncActions.CLEAN_LOCKS);
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mThemeUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBeforeStartExecutedReceiver);

        super.onDestroy();
    }

    /**
     * Abandons the load: it does the same handler cleanup as onDestroy but without the attachment
     * check, cancels the activation userflow and navigates back at once, because a
     * BACK_TO_PREVIOUS_PAGE message would be dropped by the now detached handler. Returning true
     * marks the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        // get directly out
        mHandler.removeCallbacksAndMessages(null);
        mHandler.detach();
        mHandler.sendEmptyMessage(SyncActions.CLEAN_LOCKS);
        Crittercism.cancelUserflow("activate new event");
        backToPreviousPage(getFragmentManager());

        return true;
    }

    @Override
    public void setNavMenu() {
        // Keeps the action bar hidden whenever the nav menu is set for this screen.
        if (getActionBar() != null && getActionBar().isShowing()) {
            getActionBar().hide();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Shows blocker number blockerIndex. Pressing next moves to blockerIndex + 1. Pressing next
     * on the last one re-activates with blockers agreed, and cancel returns to the previous page.
     * The dialog cannot be cancelled by back or an outside tap.
     */
    private void showBlockerDialog(final int blockerIndex) {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // The blocker is read when an activity becomes visible, not when the method is
                // called, so mBlockers must still hold it then.
                final BlockersInfo.Blocker blocker = mBlockers.get(blockerIndex);
                DialogFragment blockerDialog = new DialogFragment() {
                    @Override
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // Retains the dialog fragment across configuration changes; the
                        // onDestroyView override below completes this.
                        setRetainInstance(true);
                        return new AlertDialog.Builder(getActivity())
                                .setTitle(blocker.getTitle())
                                .setMessage(blocker.getMessage())
                                .setNegativeButton(blocker.getCancelButtonText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel goes through the handler, so it has no
                                                // effect once the fragment has been detached.
                                                mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                                            }
                                        })
                                .setPositiveButton(blocker.getNextButtonText(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // With three blockers, next on index 0 or 1 opens
                                                // the following dialog, while next on index 2 sets
                                                // the agreed flag and runs checkCode again,
                                                // restarting the node lookup.
                                                if (blockerIndex == mBlockers.size() - 1) {
                                                    mAgreedBlockers = true;
                                                    checkCode(mActcode);
                                                } else {
                                                    showBlockerDialog(blockerIndex + 1);
                                                }
                                            }
                                        }).create();
                    }

                    @Override
                    public void onDestroyView() {
                        final Dialog dialog = getDialog();
                        if (dialog != null && getRetainInstance()) {
                            // Clearing the dismiss message keeps the retained dialog from being
                            // dismissed when its view is torn down during a configuration change.
                            dialog.setDismissMessage(null);
                        }
                        super.onDestroyView();
                    }
                };
                // Back presses and outside taps cannot close it, so the user must choose cancel or
                // next.
                blockerDialog.setCancelable(false);
                blockerDialog.show(currentFragmentManager, null);
            }
        });


    }


    /**
     * Validates the code, then chains four tasks, each started from the previous one's onSuccess:
     * FindNodeTask, ActivateByCodeTask, ActivateEventTask and LoadKickbackTask, the last of which
     * posts EVENT_LOADING. The tasks are declared in reverse order so that each can refer to the
     * next, and every failure leads to BACK_TO_PREVIOUS_PAGE.
     */
    protected void checkCode(String code) {

        mActcode = code;
        // The crash-reporting user name is taken from the code before validation, so even rejected
        // codes are tagged.
        CrittercismSentry.setUsername(CrittercismSentry.UserName.fromActivationCode(code));


        // The code must not be null. Codes of four characters or fewer are rejected without a
        // network call, so "AB12" fails while "AB123" goes on.
        if (mActcode.length() <= 4) {
            ErrorUiNotifier.showDialog(1100, "instantiation.invalid_activation_code");
            mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
        } else {

            // Last task of the chain; it runs only after the event has been activated.
            final LoadKickbackTask kickback = new LoadKickbackTask() {
                Date startKickbacTime;

                @Override
                protected void onPreExecute() {
                    startKickbacTime = new Date();
                }

                @Override
                protected void onSuccess(Void result) {
                    super.onSuccess(result);
                    mHandler.sendEmptyMessage(SyncActions.EVENT_LOADING);
                    replStart = new Date();
                    // Whole seconds through integer division, so 2500 ms gives 2.
                    kickbackDuration = CouchTyper.toInt((replStart.getTime() - startKickbacTime.getTime()) / 1000);
                    PrireRoLog.i(TAG, "Kickbacks took " + String.valueOf(kickbackDuration) + " secondes to load");
                }

                @Override
                protected void onServiceError(BackEndTask.BackEndException bee) {
                    super.onServiceError(bee);
                    removeEventToLoad();
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                }

                @Override
                protected void onWorkflowError(Throwable error) {
                    super.onWorkflowError(error);
                    PrireRoLog.e(TAG, "KickBacks were not loaded: 1184", error);
                    ErrorUiNotifier.showDialog(1184, "instantiation.activation_assistance");
                    removeEventToLoad();
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                }
            };

            // Activates the code at the node found by FindNodeTask and reports its progress on the
            // loading view.
            final ActivateByCodeTask activationTask = new ActivateByCodeTask() {
                private long mLastUiUpdateTime;

                @Override
                protected void onPreExecute() {
                    mView.setLoadingText(TrHelper.getInstance().findBundled("instantiation.activating"));
                    mView.showProgressBar();
                }

                @Override
                protected void onServiceError(BackEndTask.BackEndException bee) {
                    super.onServiceError(bee);
                    onEventLoadingError();
                }

                @Override
                protected void onWorkflowError(Throwable error) {
                    super.onWorkflowError(error);
                    PrireRoLog.e(TAG, "Activation at node failed: 1140", error);
                    ErrorUiNotifier.showDialog(1140, "instantiation.activation_assistance");
                    onEventLoadingError();
                }

                // The server returned blockers instead of an event; they are stored and shown
                // through SHOW_BLOCKERS, and activation resumes only when the user passes the last
                // dialog.
                @Override
                protected void onBlockersReceived(BlockersInfo info) {
                    mBlockers = info.getBlockers();
                    mHandler.sendEmptyMessage(SyncActions.SHOW_BLOCKERS);
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    // Throttled to one view update per second; updates arriving sooner are
                    // dropped, so the value shown can lag behind the last one reported.
                    if (SystemClock.uptimeMillis() - mLastUiUpdateTime >= TimeUnit.SECONDS.toMillis(1)) {
                        mLastUiUpdateTime = SystemClock.uptimeMillis();

                        Integer value = progress[0];
                        mView.setProgress(value);
                    }
                }

                @Override
                protected void onSuccess(PrireRoEvent event) {
                    // A null event starts nothing further here.
                    if (event != null) {
                        new ActivateEventTask() {
                            @Override
                            protected void onSuccess(Void result) {
                                super.onSuccess(result);
                                // Kickbacks load only after the event has been activated on the
                                // server.
                                kickback.execute();
                            }

                            @Override
                            protected void onServiceError(BackEndTask.BackEndException bee) {
                                super.onServiceError(bee);
                                onEventLoadingError();
                            }

                            @Override
                            protected void onWorkflowError(Throwable error) {
                                super.onWorkflowError(error);
                                ErrorUiNotifier.showDialog(1480, "general.operation_failed");
                                onEventLoadingError();
                            }
                        }.execute(event);
                    }
                }
            };

            // First task of the chain; it resolves the upper-cased code to a node.
            FindNodeTask nodeTask = new FindNodeTask() {
                @Override
                protected void onPreExecute() {
                    // The userflow begun here ends in fetchNavFragment, fails in
                    // onEventLoadingError and is cancelled in onBackPressed.
                    Crittercism.beginUserflow("activate new event");
                }

                @Override
                protected void onServiceError(BackEndTask.BackEndException bee) {
                    super.onServiceError(bee);
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                }

                @Override
                protected void onWorkflowError(Throwable error) {
                    super.onWorkflowError(error);
                    PrireRoLog.e(TAG, "Unable to find node: 1105", error);
                    ErrorUiNotifier.showDialog(1105, "instantiation.activation_assistance");
                    mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                }

                @Override
                protected void onSuccess(NodeInfo nodeInfo) {
                    // Carries whether the user agreed to the blockers into activation, so a retry
                    // after the dialogs sends that agreement.
                    nodeInfo.setBlockersAgreed(mAgreedBlockers);
                    activationTask.execute(nodeInfo);
                }
            };

            // Upper-cased with the English locale, so that locale-specific casing rules cannot
            // change the letters of the code.
            nodeTask.execute(mActcode.toUpperCase(Locale.ENGLISH));
        }
    }


    /**
     * Pending-event path: it activates the event and posts EVENT_LOADING directly, skipping node
     * lookup, kickbacks and timing, so kickbackDuration stays null.
     */
    protected void loadEvent(final PrireRoEvent event) {
        ActivateEventTask activateEventTask = new ActivateEventTask() {

            @Override
            protected void onSuccess(Void result) {
                super.onSuccess(result);
                mHandler.sendEmptyMessage(SyncActions.EVENT_LOADING);
            }

            @Override
            protected void onServiceError(BackEndTask.BackEndException bee) {
                super.onServiceError(bee);
                mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
            }

            @Override
            protected void onWorkflowError(Throwable error) {
                super.onWorkflowError(error);
                ErrorUiNotifier.showDialog(1480, "general.operation_failed");
                mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
            }
        };
        activateEventTask.execute(event);
    }

    /**
     * Removes the home and menu fragments left by a previous event in one transaction, and only
     * when a menu fragment is present.
     */
    protected void cleanHomeSpotman() {
        if (getFragmentManager() != null) {
            Fragment spotman = getFragmentManager().findFragmentByTag("spotman");
            Fragment home = getFragmentManager().findFragmentByTag("home");
            if (spotman != null) {
                getFragmentManager().beginTransaction().remove(spotman).remove(home).commit();
            }
        }
    }

    protected void reloadTheme() {
        // Reloads the theme only when an event is active.
        if (mApp.getActiveEvent() != null) {
            ReloadThemeTask reloadThemeTask = new ReloadThemeTask();
            reloadThemeTask.execute();
        }
    }

    /**
     * Builds a chain of tasks, declared in reverse so each can start the next: wait for
     * replication, index all views, initialize global data (and save stats), fetch all navs, post
     * COMPLETED. If this event's initial load was already completed, it starts directly at the
     * initialize step.
     */
    protected void loadEventData() {
        final FetchAllNavsTask fetchAllNavsTask = new FetchAllNavsTask() {
            @Override
            protected void onSuccess() {
                // COMPLETED is posted after both success and failure of the nav fetch, so a failed
                // fetch only logs and loading still ends.
                mHandler.sendEmptyMessage(SyncActions.COMPLETED);
            }

            @Override
            protected void onError(Throwable error) {
                PrireRoLog.w(TAG, "Unable to fetch all navs: ", error);
                mHandler.sendEmptyMessage(SyncActions.COMPLETED);
            }
        };

        final SimpleTask initializeGlobalEventDataTask = new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // Runs on a background thread; an exception here goes to onError.
                initializeGlobalEventData();

                // Flush all pending "on_demand" replication requests
                mSmgr.flushReplication(ReplStreamType.ON_DEMAND);
            }

            @Override
            protected void onError(Throwable error) {
                PrireRoLog.w(TAG, "Impossible to load mandatory docs", error);
                // A failure here ends the load through onNavFragmentError, which logs, returns to
                // the previous page and shows a dialog.
                onNavFragmentError(error);
            }

            @Override
            protected void onSuccess() {
                fetchAllNavsTask.execute();
            }
        };


        final SimpleTask saveActStats = new SimpleTask() {
            @Override
            protected void doInBackground() throws Exception {
                // Stats are saved only for code activations, the only path that sets
                // kickbackDuration, replStart and replEnd.
                if (kickbackDuration != null) {
                    // Whole seconds; for example 45300 ms between replStart and replEnd gives 45.
                    replicationDuration = CouchTyper.toInt(replEnd.getTime() - replStart.getTime()) / 1000;

                    ActivationStats activationStats = new ActivationStats();
                    activationStats.fpOwner = AsEvent.pid;
                    activationStats.eventUuid = AsEvent.uuid;

                    activationStats.setDurations(kickbackDuration, replicationDuration, viewCalculationDuration);
                    // True only when the active event has a bootstrap config with a database
                    // snapshot.
                    activationStats.dbSnapshot = mApp.getActiveEvent().getBootstrapConfig() != null && mApp.getActiveEvent().getBootstrapConfig().getDbSnapshot() != null ? true : false;
                    activationStats.networkType = NetworkHelper.getNetworkClass();

                    PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
                    // Saved as a document in the active event's device database.
                    db.create(activationStats);

                }
            }
        };

        final IndexAllViewsTask indexAllViewsTask = new IndexAllViewsTask() {

            // The translated text is fetched once, when the task is built, and reused for each
            // progress update.
            private String mProcessingDataText = TrHelper.getInstance().findBundled("general.processing_data");
            Date endIndexingViews;

            @Override
            protected void onPreExecute() {
                // Marks the end of replication, which is also the start of view indexing.
                replEnd = new Date();
            }

            @Override
            protected Void doInBackground(Void... params) throws IOException, IllegalStateException {
                super.doInBackground(params);

                // Records that the initial load is done, so that a later loadEventData for this
                // event skips waiting for replication.
                mApp.getActiveEvent().setInitialLoadCompleted(true);
                MeDocument meDoc = MeDocument.getMeDocument();
                meDoc.saveMeDocument();
                return null;
            }

            @Override
            protected void onSuccess(Void result) {
                endIndexingViews = new Date();
                viewCalculationDuration = CouchTyper.toInt((endIndexingViews.getTime() - replEnd.getTime()) / 1000);
                PrireRoLog.i(TAG, "IndexAllViews took " + String.valueOf(viewCalculationDuration) + " secondes to load");
                // Global data is loaded whether indexing succeeded or failed; stats are saved only
                // after a successful indexing of a code activation.
                initializeGlobalEventDataTask.execute();
                if (kickbackDuration != null) {
                    saveActStats.execute();
                }
            }

            @Override
            protected void onError(Throwable e) {
                PrireRoLog.e(TAG, "Unable to index all views: ", e);
                initializeGlobalEventDataTask.execute();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                /* progress[0] - numbers of  completed document
                 * progress[1] - total numbers of documents
                 * progress[2] - the progress value
                 */
                mView.setLoadingText(mProcessingDataText + " " + progress[0] + "/" + progress[1]);
                // The progress value comes straight from the task, unlike the scaled download
                // progress.
                mView.setProgress(progress[2]);
            }
        };

        if (mApp.getActiveEvent().getInitialLoadCompleted()) {
            //initial foward load has already been completed
            initializeGlobalEventDataTask.execute();
        } else {
            //wait for the replication service to have started
            mSmgr.addServiceConnectedCallBack(new ReplicationServicesCallBack() {
                @Override
                public void onServiceConnected() {
                    // Observe replication status changes
                    final String replicationsFinishedListenerId = SyncFragment.class.getSimpleName();
                    PrireRoLog.i(TAG, "Replication service started. Waiting for the end of replication.");
                    mSmgr.getReplicatorsStatus().addListener(replicationsFinishedListenerId, new ReplicatorsStatusListener() {

                        private String mDownloadingDataText = TrHelper.getInstance().findBundled("general.downloading_data");

                        @Override
                        public void onAllReplicationsFinished() {
                            // Removed before indexing starts, so a later report of finished
                            // replications cannot start indexing a second time.
                            mSmgr.getReplicatorsStatus().removeListener(replicationsFinishedListenerId);
                            indexAllViewsTask.execute();
                        }

                        @Override
                        public void onProgressChanged(final int completedDoc, final int totalDocs) {
                            // otherwise, progress percent is divided by zero
                            if (totalDocs != 0) {
                                // Posted to the main looper so that the views are only touched on
                                // the main thread, whatever thread reports progress.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        mView.setLoadingText(mDownloadingDataText + " " + completedDoc + "/" + totalDocs);
                                        // For example 30 of 120 documents gives 30 * 80 / 120 =
                                        // 20; the product is computed as a long because
                                        // DOCS_LOADING_MAX_VALUE is a long.
                                        mView.setProgress((int) (completedDoc * DOCS_LOADING_MAX_VALUE / totalDocs));
                                    }
                                });
                            }

                        }
                    });
                }
            });
        }

    }

    /**
     * Chooses the home nav document: "nav_home" when the manifest configures home blocks,
     * "nav_home1" otherwise.
     */
    protected void loadHome() {
        // Fall back to the default home screen if no home blocks are specified
        if (mApp.getActiveEvent().getManifest().getHomeBlocksConfig() != null) {
            fetchNavFragment("nav_home");
        } else {
            fetchNavFragment("nav_home1");
        }
    }

    /**
     * Reads the nav document and builds its fragment on a background thread, then swaps it in once
     * an activity is visible; a null document id does nothing.
     */
    protected void fetchNavFragment(final String doc) {

        if (doc != null) {
            new AsyncTask<Void, Void, NavFragment>() {
                @Override
                protected NavFragment doInBackground(Void... params) throws Exception {
                    PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
                    NavDocument navDoc = db.get(NavDocument.class, doc);

                    NavFragment fragment = NavFragment.createNavFragment(navDoc);
                    // Home and menu navs do not own a toolbar, while every other nav does.
                    fragment.setOwnToolbar(doc != "nav_home" && doc != "nav_home1" && doc != "nav_spotman");

                    return fragment;
                }

                @Override
                protected void onSuccess(final NavFragment frg) {
                    AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                        @Override
                        public void onAppVisible(FragmentManager currentFragmentManager) {
                            onNavFragmentCreated(frg, currentFragmentManager);
                            // The activation userflow ends only once the home fragment has been
                            // created.
                            Crittercism.endUserflow("activate new event");
                        }
                    });
                }

                @Override
                protected void onError(Throwable error) {
                    SyncFragment.this.onNavFragmentError(error);
                }
            }.execute();
        }
    }

    /**
     * Replaces this fragment with the home nav and the menu nav in one transaction, clears the
     * back stack, runs the startWith function, replays notification and restored nav URLs, then
     * detaches the handler and releases the locks.
     */
    @Override
    protected void onNavFragmentCreated(NavFragment home, FragmentManager currentFragmentManager) {

        PrireRoActivity activity = this.getPrireRoActivity();

        currentFragmentManager
                .beginTransaction()
                .remove(this)
                .add(R.id.home_container, home, "home")
                .add(R.id.menu_container, new SpotManNavFragment(), "spotman")
                .commitAllowingStateLoss();

        // Remove everything from stack, including current fragment (sync or NavFragment)

        try {
            // A failure to pop the stack is logged and ignored, so the home screen still shows.
            FragmentHelper.clearFragmentsBackStack(currentFragmentManager, "new event loading");
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to pop stack on loading home screen.", e);
        }


        String startWithUri = mApp.getActiveEvent().getStartWith();
        // The startWith URI runs only when the manifest has an activation flow and the URI is not
        // empty; it is first rendered as a Mustache template, then parsed, and its function runs
        // against the home fragment.
        if (mApp.getActiveEvent().getManifest().getActivationFlow() != null && !Strings.isNullOrEmpty(startWithUri)) {
                String renderedStartUpUrl = MustacheHelper.execute(startWithUri, new RenderValues());
                PrireRoUri.parse(renderedStartUpUrl).getFunction().execute(home, getPrireRoActivity());
        }

        if (activity != null) {
            activity.showHideSlidingPanels(false);

            //Check for 'notification_urls' saved in the intent as a result of localized notifications
            if (activity.getIntent() != null && activity.getIntent().getStringArrayListExtra("notification_urls") != null) {
                List<String> urls = activity.getIntent().getStringArrayListExtra("notification_urls");
                for (String url : urls) {
                    activity.runEvent(url);
                }
                // Cleared after running, so the same URLs are not replayed on a later load.
                activity.getIntent().putStringArrayListExtra("notification_urls", null);
            }
        } else {
            PrireRoLog.e(TAG, "Unable to execute 'notification_urls'. Activity is null");
        }


        if (mApp.getLastRestoredNavFragmentUri() != null) {

            // The restored nav URI runs once and is then cleared.
            NavEventsUtils.runAction(mApp.getLastRestoredNavFragmentUri(), new RenderValues());
            mApp.setLastRestoredNavFragmentUri(null);
        }

        mApp.setLastNavFragmentUri(null);

        // Detached because this fragment has just been removed; CLEAN_LOCKS is still handled with
        // nothing attached.
        mHandler.detach();
        mHandler.sendEmptyMessage(SyncActions.CLEAN_LOCKS);
    }

    @Override
    protected void onNavFragmentError(Throwable e) {
        // Ends the load through onEventLoadingError and shows a dialog without a retry option.
        PrireRoLog.e(TAG, "Unable to load home fragment, exit? 1601", e);
        onEventLoadingError();
        ErrorUiNotifier.showDialog(1601, "instantiation.activation_assistance_noretry");
    }

    protected void onEventLoadingError() {
        PrireRoLog.e(TAG, "Unable to load event data ");
        // The message is handled later, so the active event is already cleared when the page
        // changes.
        mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
        mApp.setActiveEvent(null);
        Crittercism.failUserflow("activate new event");
    }

    /**
     * Adds the auth key, private key and person id to the activated person map and stores it back,
     * then registers the global render mappings. It runs in EVENT_LOADING before loadEventData,
     * and initializeGlobalEventData later replaces the map with the database document.
     */
    protected void setGlobalMappings() {
        PrireRoEvent activeEvent = mApp.getActiveEvent();

        Map<String, Object> activatedPerson = activeEvent.getActivatedPerson();
        activatedPerson.put("auth_key", activeEvent.getAuthKey());
        activatedPerson.put("private_key", activeEvent.getPrivateKey());
        activatedPerson.put("_id", mApp.getActiveEvent().getPersonId());
        activeEvent.setActivatedPerson(activatedPerson);

        RenderValues.addGlobalMappings();
    }

    /**
     * Goes to the events pager when the screen was not opened from login and the cached me
     * document lists events; otherwise to login. Both remove this fragment in the same
     * transaction.
     */
    public void backToPreviousPage(FragmentManager currentFragmentManager) {
        if (!isFromLoginScreen() && !MeDocument.getCachedMeDocument().getEvents().isEmpty()) {
            CoreFragment events = new EventsInvitationsPagerFragment();
            currentFragmentManager.beginTransaction().remove(this).add(R.id.fullscreen_container, events, "events").commit();
        } else {
            CoreFragment login = new LoginFragment();
            currentFragmentManager.beginTransaction().remove(this).add(R.id.fullscreen_container, login, "login").commit();
        }
    }

    public boolean isFromLoginScreen() {

        // Without arguments, as on the pending-event path, the screen counts as not opened from
        // login.
        return getArguments() == null ? false : getArguments().getBoolean(OPEN_FROM_LOGIN_SCREEN);
    }


    /**
     * Defers the before-start navs until an activity is visible, because the functions they run
     * are given the activity.
     */
    public void safelyExecuteBeforeStartNav() {

        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                executeBeforeStartNav();
            }
        });

    }

    // Executes the specified beforeStart navs
    private void executeBeforeStartNav() {
        // Each call runs only the first remaining before-start nav and removes it from the list;
        // the next one runs when the "before_start_executed" broadcast arrives. With none left, or
        // with no activation flow, it marks them executed, which COMPLETED waits for.
        if (mApp.getActiveEvent() != null) {
            // Make sure we run activation flow

            if (mApp.getActiveEvent().getManifest().getActivationFlow() != null && mApp.getActiveEvent().getBeforeStarts() != null && !mApp.getActiveEvent().getBeforeStarts().isEmpty()) {
                mApp.getActiveEvent().setBeforeStartExecuted(false);
                // Execute beforeStart as long as there are some to run

                String target = mApp.getActiveEvent().getBeforeStarts().remove(0);

                // The target is rendered as a Mustache template before it is parsed as a URI.
                String value = MustacheHelper.execute(target, new RenderValues());
                PrireRoFunction function = PrireRoUri.parse(value, true).getFunction();
                function.execute(this, getPrireRoActivity());
                // Functions without UI don't report back, so announce their completion here
                if (function.isBeforeStartFunctionWithoutUi()) {
                    Intent intent = new Intent("before_start_executed");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            } else {

                // COMPLETED keeps polling until this flag is set.
                mApp.getActiveEvent().setBeforeStartExecuted(true);
                // Wake up the service only if it is a snapshot
                if (mApp.getActiveEvent().getBootstrapConfig() != null && mApp.getActiveEvent().getBootstrapConfig().getDbSnapshot() != null) {
                    // Snapshot events with before-start navs had their wakeup held back in
                    // EVENT_LOADING, and it happens here once the navs are done.
                    mSmgr.wakeup();
                }
            }
        }
    }

    /**
     * Runs on a background thread and installs the config, menu nav, translation, activated person
     * and event documents from the device database on the active event and the script contexts. It
     * then loads the service config, the optional settings, appscripts and person extensions, and
     * starts the changes feed last. Only the event document and the optional reads are guarded;
     * any other exception reaches the task's onError.
     */
    private void initializeGlobalEventData() throws IOException {
        PrireRoEvent event = mApp.getActiveEvent();

        PrireRoDatabase db = event.getDeviceDatabase();

        ConfigDocument configDoc = db.get(ConfigDocument.class, "config");
        NavDocument spotManDoc = db.get(NavDocument.class, "nav_spotman");
        Map trDoc = db.get(Map.class, "i18n");

        // Set the spotman document
        event.setSpotManDoc(spotManDoc);

        // Set the i18n document
        event.setTranslationDocument(trDoc);

        // Set the config document
        event.setConfigDoc(configDoc);

        Map activatedPerson = db.get(Map.class, mApp.getActiveEvent().getPersonId());
        // The activated person from the database feeds the script context, which gets only the
        // auth key added, unlike the map built in setGlobalMappings.
        AsActPax.setProperties(activatedPerson);
        AsActPax.addProperty("auth_key", mApp.getActiveEvent().getAuthKey());
        event.setActivatedPerson(activatedPerson);

        try {
            EventDocument eventDocument = db.get(EventDocument.class, mApp.getActiveEvent().getEventId());
            event.setEventDoc(eventDocument);
            MeDocument meDoc = MeDocument.getMeDocument();
            meDoc.saveMeDocument();
        } catch (DatabaseOperationException e) {
            // A missing event document is logged, and loading goes on without it.
            PrireRoLog.e(TAG, "event document not found for event: " + mApp.getActiveEvent().getEventId());
        }
        // set the config affecting the service backend
        mSmgr.loadConfigDocument(configDoc);


        if (mApp.getActiveEvent().getManifest().getContextSettings() != null) {
            //Get the settings doc
            try {
                Map settings = db.get(Map.class, "settings");
                // Bookkeeping keys are stripped, so only the setting values reach templates and
                // the script context.
                settings.remove("_id");
                settings.remove("fp_owner");
                settings.remove("_rev");
                RenderValues.addGlobalMapping("settings", settings);
                AsSettings.setProperties(settings);
            } catch (IOException ioex) {
                PrireRoLog.e(TAG, "Unable to get the settings document");
            }
        }

        if (AppScripts.appScriptsEnabled()) {
            //Get the appscript doc
            try {
                Map appscript = db.get(Map.class, "appscripts");
                appscript.remove("_id");
                appscript.remove("fp_owner");
                appscript.remove("_rev");
                // The appscript sources also lose the replication priority key before being handed
                // over.
                appscript.remove("fp_repl_priority");
                AppScripts.getInstance().setSources(appscript);
            } catch (IOException ioex) {
                PrireRoLog.e(TAG, "Unable to get the settings document");
            }
        }

        if (mApp.getActiveEvent().getManifest().getContextActivatedPersonExtensions() != null) {
            //Get the activatedperson_extensions doc
            try {
                ActivatedPersonExtensions ape = db.get(ActivatedPersonExtensions.class, "activatedperson_extensions");
                // Extension values are pushed into the helper, which also registers their
                // listeners.
                ActivatedPersonExtensionsHelper.updateActivatedPersonExtensionsAndRegisterListeners(ape.getDsValues());
            } catch (IOException ioex) {
                PrireRoLog.w(TAG, "activatedperson_extensions not in the local db: ", ioex);
            }
        }

        // Started last, after every document it might update has been loaded.
        mSmgr.startChangesFeed();
    }

    /**
     * Static handler that refers to at most one fragment through attach and detach, and owns the
     * event loading lock across fragment instances.
     */
    private static class SyncHandler extends Handler {
        private SyncFragment sync;

        /**
         * Taken in EVENT_LOADING and released in COMPLETED or CLEAN_LOCKS; a new EVENT_LOADING
         * first releases any lock still held.
         */
        private DeviceHelper.DataLoadingLock mEventLoadingLock;
        protected final ServiceManager mSmgr = ServiceManager.getInstance();

        public SyncHandler() {
        }

        public void attach(SyncFragment syncFragment) {
            sync = syncFragment;
        }

        public void detach() {
            sync = null;
        }

        @Override
        public void handleMessage(Message msg) {


            SyncActions action = SyncActions.from(msg.what);

            // With no fragment attached, every action except CLEAN_LOCKS is logged and dropped, so
            // locks are still released after detaching.
            if (sync == null && action != SyncActions.CLEAN_LOCKS) {
                PrireRoLog.w(TAG, "Got message " + action + " when no Sync UI is available");
                return;
            }

            switch (action) {
                case CHECK_ACTIVE_EVENT: // 1
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Checking for the activated event");
                    // A pending event takes priority over an activation code; with neither, the
                    // user is sent back.
                    if (sync.mPendingEvent != null) {
                        sync.loadEvent(sync.mPendingEvent);
                    } else if (sync.actcode != null) {
                        sync.checkCode(sync.actcode);
                    } else {
                        PrireRoLog.e(TAG, "No event neither activation code provided. Nothing to activate!");
                        mHandler.sendEmptyMessage(SyncActions.BACK_TO_PREVIOUS_PAGE);
                    }
                    break;
                case BACK_TO_PREVIOUS_PAGE: // 3
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Move to code prompt");
                    // Navigation waits until an activity is visible, because it needs the current
                    // fragment manager.
                    AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                        @Override
                        public void onAppVisible(FragmentManager currentFragmentManager) {
                            sync.backToPreviousPage(currentFragmentManager);
                        }
                    });
                    break;
                case CLEAN_LOCKS: // 8
                    mSmgr.setNewEventReplicating(false);
                    if (mEventLoadingLock != null)
                        mEventLoadingLock.releaseIfHeld();
                    break;
                case COMPLETED: // 7
                    mSmgr.setNewEventReplicating(false);
                    // Releases the lock taken in EVENT_LOADING; releaseIfHeld makes the repeats
                    // from polling harmless.
                    mEventLoadingLock.releaseIfHeld();

                    PrireRoEvent activeEvent = mApp.getActiveEvent();
                    // If the before-start navs are still pending, COMPLETED is posted again every
                    // two seconds; for example, navs finishing five seconds after the first check
                    // load home on the check at six seconds.
                    if (activeEvent != null && activeEvent.isBeforeStartExecuted()) {
                        PrireRoLog.v(TAG, "<<<< Message received >>>> Load homescreen. activity: " + sync.getPrireRoActivity());
                        // Fetch home fragment
                        sync.loadHome();
                    } else {
                        sendEmptyMessageDelayed(SyncActions.COMPLETED, TimeUnit.SECONDS.toMillis(2));
                        String eventData;
                        if (activeEvent != null) {
                            eventData = ", 'before starts' uncompleted: " + (!activeEvent.isBeforeStartExecuted());
                        } else {
                            eventData = ", active event is null";
                        }
                        PrireRoLog.v(TAG, "<<<< Message received >>>> completed. Still Waiting ... " + eventData);
                    }
                    break;
                case EVENT_LOADING: // 6
                    // Cleared so that a later CHECK_ACTIVE_EVENT cannot load the same event again.
                    sync.mPendingEvent = null;
                    sync.reloadTheme();
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Event is loading");
                    sync.mView.showProgressBar();
                    sync.setGlobalMappings();
                    if (mEventLoadingLock != null)
                        mEventLoadingLock.releaseIfHeld();

                    // A fresh device lock is held for the length of this load.
                    mEventLoadingLock = DeviceHelper.getLock(mApp.getApplicationContext(), "EventLoading");

                    mSmgr.setNewEventReplicating(true);
                    // Wake up the service unless a snapshot still has before-start navs to run
                    if (mApp.getActiveEvent().getBootstrapConfig() == null || mApp.getActiveEvent().getBootstrapConfig().getDbSnapshot() == null || mApp.getActiveEvent().getBeforeStarts() == null || mApp.getActiveEvent().getBeforeStarts().isEmpty()) {
                        mSmgr.wakeup();
                    }

                    DeviceStatus.updateDeviceStatusDocument();
                    // Before-start navs start while data loading runs in parallel.
                    sync.safelyExecuteBeforeStartNav();
                    // Start the sponsor logos sliding animation
                    if (CoreFragment.mThemeHelper.getEventTheme().getDefault().get("sponsors") != null) {
                        sync.mView.startSponsors();
                    }


                    PrireRoEvent event = mApp.getActiveEvent();
                    // Uses the same snapshot test as the stats and the service wakeup.
                    sync.mDbSnapshotAvailable = event.getBootstrapConfig() != null && event.getBootstrapConfig().getDbSnapshot() != null;

                    // Script context globals are taken from the activated event before any data
                    // loading starts.
                    AsEvent.eid = event.getEventId();
                    AsEvent.appeid = PrireRoApi.getEventLocalDatabaseKey(event);
                    AsEvent.uuid = event.getActivationUuid();
                    AsEvent.pid = event.getPersonId();
                    AsEvent.actcode = event.getActcode();
                    AsEvent.shortcode = event.getShortCode();

                    // Data loading starts last, once the globals, lock and before-start navs are
                    // set up.
                    sync.loadEventData();
                    break;
                case SHOW_BLOCKERS:  //4
                    PrireRoLog.v(TAG, "<<<< Message received >>>> Showing blocker");
                    // Dialogs start from the first blocker; nothing is shown if no blockers were
                    // stored.
                    if (sync.mBlockers != null)
                        sync.showBlockerDialog(0);
                    break;
                default:
                    break;
            }
        }

        /**
         * Overloads that post the enum's numeric code, which handleMessage maps back with
         * SyncActions.from.
         */
        public void sendEmptyMessage(SyncActions msg) {
            sendEmptyMessage(msg.value);
        }

        public void sendEmptyMessageDelayed(SyncActions msg, long delayMillis) {
            sendEmptyMessageDelayed(msg.value, delayMillis);
        }
    }

    /**
     * Message codes for the handler; no constant uses 2 or 5.
     */
    enum SyncActions {
        CHECK_ACTIVE_EVENT(1), // 1

        BACK_TO_PREVIOUS_PAGE(3), // 3
        SHOW_BLOCKERS(4), // 4
        EVENT_LOADING(6), // 6
        COMPLETED(7),  // 7
        CLEAN_LOCKS(8); // 8

        SyncActions(int val) {
            value = val;
        }

        public int value;

        /**
         * Linear search over the constants; a code matching none returns null.
         */
        public static SyncActions from(int val) {
            for (SyncActions action : values()) {
                if (action.value == val) return action;
            }
            return null;
        }
    }
}
