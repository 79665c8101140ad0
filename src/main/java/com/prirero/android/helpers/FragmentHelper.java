package com.prirero.android.helpers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.fragments.FilterFragment;
import com.prirero.android.fragments.LoadingFragment;
import com.prirero.android.fragments.WebViewNavFragment;
import com.prirero.android.reporting.CrittercismSentry;

public class FragmentHelper {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Clears navigation fragments, but not including loading fragment
     *
     * @return true if something was popped
     */
    public static boolean clearFragmentsBackStack(FragmentManager fmgr) {
        return clearFragmentsBackStack(fmgr, "");
    }

    /**
     * Clears navigation fragments, but not including loading fragment.
     * Leaves a breadcrumb telling what caused going back to 1st screen
     *
     * @param sourceOfGoingBack Any string. To put some feedback why going back to 1st screen.
     * @return true if something was popped
     */
    public static boolean clearFragmentsBackStack(FragmentManager fmgr, String sourceOfGoingBack) {
        StringBuilder breadCrumb = new StringBuilder();
        buildGoingTo1stScreenBreadCrumbText(breadCrumb, fmgr, sourceOfGoingBack);
        CrittercismSentry.leaveBreadcrumb(breadCrumb.toString());
        // Popping inclusively from index 0 removes every back stack entry; the loading fragment
        // survives because it is added without addToBackStack.
        return fmgr.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Clears navigation fragments, but not including loading fragment. Lazy transaction (without clearing immediately)
     * Leaves a breadcrumb about going back to 1st screen.
     */
    public static void clearFragmentsBackStackLazy(FragmentManager fmgr) {
        StringBuilder breadCrumb = new StringBuilder("Lazy ");
        buildGoingTo1stScreenBreadCrumbText(breadCrumb, fmgr, "");
        CrittercismSentry.leaveBreadcrumb(breadCrumb.toString());

        // Same as the immediate variant, but the pop is only scheduled, so the back stack still
        // holds its entries when this returns.
        fmgr.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }


    /**
     * Lists entry names from the top of the stack down, each followed by a comma, e.g. "Going back
     * to 1st screen. Caused by push. Following screens will be removed: b,a,".
     */
    protected static void buildGoingTo1stScreenBreadCrumbText(StringBuilder sb, FragmentManager fmgr, String sourceOfGoingBack) {
        sb.append("Going back to 1st screen. ");
        if (!Strings.isNullOrEmpty(sourceOfGoingBack)) sb.append("Caused by ").append(sourceOfGoingBack).append(". ");
        int screensOpened = fmgr.getBackStackEntryCount();
        if (screensOpened == 0) {
            sb.append("No screens was opened, nothing to remove.");
        } else {
            sb.append("Following screens will be removed: ");
            for (int i = screensOpened - 1; i >= 0; i--) {
                sb.append(fmgr.getBackStackEntryAt(i).getName()).append(",");
            }
        }
    }

    /**
     * Adds given loading fragment to active activity, depending on orientation and fragments back stack
     */
    public static void addLoadingFragment(final LoadingFragment newFragment, final Activity activity) {
        // The transaction is deferred until an activity is visible and uses that activity's
        // fragment manager, not one passed in.
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {

            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                PrireRoActivity prireRoActivity = (PrireRoActivity) activity;

                FragmentTransaction ft = currentFragmentManager.beginTransaction();

                ft.setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, android.R.anim.fade_out);
                // The first screen, or any screen on a phone, goes in the main nav container;
                // later screens on a tablet go in the second container.
                int targetFrame = currentFragmentManager.getBackStackEntryCount() == 0 || !mApp.isTablet() ? R.id.nav_container : R.id.nav_container2;
                Fragment fullscreenFrg = currentFragmentManager.findFragmentById(R.id.fullscreen_container);
                boolean previousFragmentWasFullscreen = fullscreenFrg != null && fullscreenFrg.isVisible();

                // If a fullscreen fragment is showing, loading appears over it without its own
                // toolbar and the sliding panels are hidden.
                if (previousFragmentWasFullscreen) {
                    newFragment.setOwnToolbar(false);
                    // The "loading_fragment" tag is what addTopFragment looks up to remove this
                    // fragment once the real screen is added.
                    ft.add(R.id.fullscreen_container, newFragment, "loading_fragment");
                    if (prireRoActivity != null && prireRoActivity.getSlidingNavPanels() != null) {
                        prireRoActivity.showHideSlidingPanels(false);
                    }
                } else {
                    if (mApp.isDualPanes() && targetFrame == R.id.nav_container && prireRoActivity != null) {
                        prireRoActivity.openSlidingPanes();
                    }
                    ft.add(targetFrame, newFragment, "loading_fragment");
                }

                // Not added to the back stack, so back-stack clears leave the loading fragment in
                // place.
                ft.commit();
            }
        });
    }

    /**
     * Adds given fragment to top of the activity (dual pane) or opens on full screen on single pane devices, if @param fullScreenRequired is true
     * And removes the last fragment from back stack in case this new fragment replaces active one
     */
    public static void addTopFragment(final Fragment newFragment, final String tag, final boolean fullScreenRequired, final Activity activity) {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                // Same frame rule as addLoadingFragment: second container only on tablets once a
                // screen is already stacked.
                int targetFrame = mApp.isTablet() && currentFragmentManager.getBackStackEntryCount() != 0 ? R.id.nav_container2 : R.id.nav_container;

                Fragment fullscreenFrg = currentFragmentManager.findFragmentById(R.id.fullscreen_container);
                boolean previousFragmentWasFullscreen = fullscreenFrg != null && fullscreenFrg.isVisible();
                boolean openNewFragmentFullscreen = fullScreenRequired || previousFragmentWasFullscreen;

                //check other screens opened
                FragmentTransaction ft = currentFragmentManager.beginTransaction();

                // getPreviousFragment throws IllegalStateException on an empty back stack;
                // swallowing it means the first screen is added with nothing removed.
                try {
                    Fragment previousFragment = getPreviousFragment(currentFragmentManager);
                    DeviceHelper.hideKeyboard(previousFragment.getActivity(), previousFragment.getView());

                    boolean previousFragmentReplaced;
                    // The previous fragment's frame is taken from its view's parent id; with no
                    // view, nothing is known to be replaced.
                    Integer previousFrame = previousFragment.getView() != null ? ((ViewGroup) previousFragment.getView().getParent()).getId() : null;

                    // Filter fragments always open in the same frame as the fragment under them,
                    // so they replace it.
                    if (newFragment instanceof FilterFragment && previousFrame != null) {
                        targetFrame = previousFrame;
                    }

                    previousFragmentReplaced = previousFrame != null && targetFrame == previousFrame;

                    // The previous fragment is removed when the new one takes its frame or goes
                    // fullscreen.
                    if (previousFragmentReplaced || openNewFragmentFullscreen) {
                        ft.remove(previousFragment);
                    }
                } catch (IllegalStateException e) {
                    //drop
                }

                PrireRoActivity prireRoActivity = (PrireRoActivity) activity;
                if (openNewFragmentFullscreen) {
                    ft.setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out);
                    if (newFragment instanceof CoreFragment) {
                        //full screen, so no own toolbar
                        ((CoreFragment) newFragment).setOwnToolbar(false);
                    }

                    ft.add(R.id.fullscreen_container, newFragment, tag);

                    if (prireRoActivity != null && prireRoActivity.getSlidingNavPanels() != null) {
                        prireRoActivity.showHideSlidingPanels(false);
                    }
                } else {
                    // special case for tablets for "fadein-out" animations on right panel
                    if (!mApp.isDualPanes() || (!(newFragment instanceof WebViewNavFragment) && targetFrame != R.id.nav_container)) {
                        ft.setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out);
                    }

                    // when the left panel is used for other content rather than nav we should open the corresponding sliding panels
                    if (mApp.isDualPanes() && targetFrame == R.id.nav_container && prireRoActivity != null) {
                        prireRoActivity.openSlidingPanes();
                    }
                    ft.add(targetFrame, newFragment, tag);
                }
                // Uses the tag as the back stack entry name, which getPreviousFragment later
                // resolves with findFragmentByTag; tag and entry name must stay identical.
                ft.addToBackStack(tag);
                ft.commit();

                // Any pending loading fragment is dropped once the real screen has been committed.
                LoadingFragment loadingFragment = (LoadingFragment) currentFragmentManager.findFragmentByTag("loading_fragment");
                if (loadingFragment != null) {
                    loadingFragment.removeSelf();
                }

            }
        });
    }

    /**
     * Returns the fragment tagged with the top back stack entry's name; this may be null if no
     * fragment holds that tag.
     */
    private static Fragment getPreviousFragment(FragmentManager fmgr) throws IllegalStateException {
        int backStackEntryCount = fmgr.getBackStackEntryCount();
        if (backStackEntryCount == 0) throw new IllegalStateException("No nav fragment yet added");

        FragmentManager.BackStackEntry lastBackStackEntry = fmgr.getBackStackEntryAt(backStackEntryCount - 1);

        return fmgr.findFragmentByTag(lastBackStackEntry.getName());
    }
}
