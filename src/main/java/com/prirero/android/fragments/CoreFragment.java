/*
 * Base fragment that sends a screen's title and menu either to a toolbar it creates itself or to
 * the activity's action bar. setOwnToolbar makes the choice before the view is inflated.
 * inflateFragmentView then builds mToolbar, and every later call (setTitle, inflateMenu,
 * clearMenu) checks mToolbar to pick its target. With an own toolbar, the menu and title are first
 * built in onActivityCreated. Without one, they are built in onCreateOptionsMenu, which also
 * stores the activity's menu for inflateMenu. onResume and onDestroyView keep the activity's
 * action bar hidden exactly while the top nav screen has its own toolbar.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.services.ServiceManager;

/**
 * Base of every screen. A screen either has its own toolbar, placed above its view by
 * {@link #inflateFragmentView}, or uses the activity's action bar; its title ({@link #setTitle()})
 * and menu ({@link #setNavMenu()}) go to whichever of the two it uses.
 */
public abstract class CoreFragment extends Fragment {

    protected static final String TAG = CoreFragment.class.getSimpleName();

    /**
     * Shared singletons, fetched once when the class loads and used by every screen.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected static final TrHelper mTrHelper = TrHelper.getInstance();

    protected static final ServiceManager mSmgr = ServiceManager.getInstance();

    /**
     * Whether the view gets a toolbar of its own; decided before the view is inflated.
     */
    private boolean mOwnToolbar = false;
    /**
     * Set only by inflateFragmentView and cleared in onDestroyView, so a non-null value also means
     * the view exists.
     */
    private Toolbar mToolbar;

    /**
     * The activity's options menu while this fragment fills it (no own toolbar).
     */
    private Menu mOptionsMenu;
    /**
     * The inflater passed to onCreateOptionsMenu. inflateMenu falls back to the activity's
     * inflater while this field is null.
     */
    private MenuInflater mMenuInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens without their own toolbar build their menu and title in the activity's bar.
        setHasOptionsMenu(true);
    }

    /**
     * For screens that are not a screen of their own, such as pages of a pager: whether they add
     * to the menu (and title) and whether they are kept across configuration changes.
     */
    public void onCreate(Bundle savedInstanceState, boolean hasOptionsMenu, boolean retainInstance) {
        // Calls Fragment.onCreate directly, so the setHasOptionsMenu(true) of the one-argument
        // override is not applied. The menu flag comes from the argument instead.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(hasOptionsMenu);
        setRetainInstance(retainInstance);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With an own toolbar, the menu and title are built here, because mToolbar now exists.
        // Without one, they wait for onCreateOptionsMenu.
        if (mToolbar != null) {
            setNavMenu();
            setTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Without an own toolbar, the activity's menu and inflater are kept for inflateMenu and
        // clearMenu, which setNavMenu calls just below.
        if (mToolbar == null) {
            mOptionsMenu = menu;
            mMenuInflater = inflater;
        } else {
            // The activity's menu is being rebuilt (invalidateOptionsMenu): rebuild the own one too.
            mToolbar.getMenu().clear();
        }
        setNavMenu();
        setTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time this screen comes to the front, it decides again whether the activity's bar is
        // shown.
        showActionBarFor(this);
    }

    @Override
    public void onDestroyView() {
        // Once this screen is gone, the one now on top decides on the action bar.
        if (isRemoving() && getPrireRoActivity() != null) {
            showActionBarFor(getPrireRoActivity().getTopFragment());
        }
        // Dropped together with the view, so any title call after this point goes to the action
        // bar instead.
        mToolbar = null;
        super.onDestroyView();
    }

    /**
     * The nav on top of the activity hides its action bar when it has a toolbar of its own, and
     * shows it otherwise (such as home); other screens show or hide the bar themselves.
     */
    private void showActionBarFor(Fragment fragment) {
        PrireRoActivity activity = getPrireRoActivity();
        // Only a NavFragment that is currently the activity's top fragment changes the bar. Any
        // other fragment, or a null top fragment, leaves the bar as it is.
        if (fragment instanceof NavFragment && fragment == activity.getTopFragment()) {
            activity.setActionBarVisible(!((CoreFragment) fragment).mOwnToolbar);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Hooks
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Builds the screen's menu, through {@link #inflateMenu(int)}.
     */
    public abstract void setNavMenu();

    /**
     * Sets the screen's title, through {@link #setTitle(String)}; no title by default.
     */
    public void setTitle() {
    }

    /**
     * Back press handling of the screen on top; true when the press was used here.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called once a nav screen this fragment asked for has been built and the app is visible.
     */
    protected void onNavFragmentCreated(NavFragment navFragment, FragmentManager currentFragmentManager) {
    }

    /**
     * Called when a nav screen this fragment asked for could not be built.
     */
    protected void onNavFragmentError(Throwable e) {
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Accessors
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public PrireRoActivity getPrireRoActivity() {
        return (PrireRoActivity) getActivity();
    }

    /**
     * The activity's action bar; null without an activity.
     */
    public ActionBar getActionBar() {
        PrireRoActivity activity = getPrireRoActivity();
        return activity != null ? activity.getSupportActionBar() : null;
    }

    public TrHelper getTrHelper() {
        return mTrHelper;
    }

    /**
     * The activity's fragment manager, also for fragments nested in another one.
     */
    protected FragmentManager getActivityFragmentManager() {
        return getActivity().getFragmentManager();
    }

    public void setOwnToolbar(boolean ownToolbar) {
        mOwnToolbar = ownToolbar;
    }

    /**
     * The fragment's own toolbar, null when it uses the activity's action bar.
     */
    protected Toolbar getOwnToolbar() {
        return mToolbar;
    }

    /**
     * Added, not being removed and with a view; delayed work checks it before touching views.
     */
    public boolean isActive() {
        return isAdded() && !isRemoving() && getActivity() != null && getView() != null;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Views, title and menu
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Inflates the screen's layout; with an own toolbar the layout is placed under it and the
     * returned view holds both (views later added to it go into the layout).
     */
    protected View inflateFragmentView(LayoutInflater inflater, ViewGroup container, int layoutId) {
        // Inflated without attaching to the container, because the framework itself adds the view
        // returned from onCreateView.
        View content = inflater.inflate(layoutId, container, false);
        // Without an own toolbar, mToolbar stays null and the layout is returned unchanged.
        if (!mOwnToolbar) {
            return content;
        }

        Context context = inflater.getContext();
        // Light text and icons on the primary colour, as in the activity's action bar.
        mToolbar = new Toolbar(new ContextThemeWrapper(context, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        TypedValue primary = new TypedValue();
        // When the theme does not resolve colorPrimary, no background colour is set on the
        // toolbar.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
            mToolbar.setBackgroundColor(primary.data);
        }
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Taps on toolbar items go to the same onOptionsItemSelected that the action bar
                // uses, so subclasses handle both paths in one method.
                return onOptionsItemSelected(item);
            }
        });

        return new OwnToolbarLayout(context, mToolbar, content);
    }

    /**
     * Inflates a layout with the given theme instead of the activity's.
     */
    protected View inflateThemedView(ViewGroup container, LayoutInflater inflater, int layoutId, int themeResId, boolean attachToRoot) {
        // A clone of the inflater on a themed wrapper around the activity. The inflater that was
        // passed in is left as it is.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), themeResId));
        return themedInflater.inflate(layoutId, container, attachToRoot);
    }

    public void setTitle(String title) {
        // The own toolbar is tried first, then the action bar. With neither, for example when
        // there is no activity, the title is not shown anywhere.
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        } else if (getActionBar() != null) {
            getActionBar().setTitle(title);
        }
    }

    /**
     * Adds the menu resource to the screen's menu and returns that menu.
     */
    protected Menu inflateMenu(int menuId) {
        if (mToolbar != null) {
            mToolbar.inflateMenu(menuId);
            return mToolbar.getMenu();
        }
        // Before onCreateOptionsMenu has run there is no stored inflater, so the activity's
        // inflater is used.
        MenuInflater inflater = mMenuInflater != null ? mMenuInflater : getActivity().getMenuInflater();
        inflater.inflate(menuId, mOptionsMenu);
        return mOptionsMenu;
    }

    /**
     * Removes every item of the screen's menu.
     */
    protected void clearMenu() {
        if (mToolbar != null) {
            mToolbar.getMenu().clear();
        } else if (mOptionsMenu != null) {
            mOptionsMenu.clear();
        }
    }

    /**
     * Sends the back key to {@link #onBackPressed()} while this fragment's view has the focus,
     * so the screen handles back presses even when the activity does not ask it.
     */
    protected void registerBackPressedListener() {
        View view = getView();
        if (view == null) {
            return;
        }
        // The view must hold focus to receive key events. Being focusable in touch mode lets it
        // keep focus after touches.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // The press is handled on release; a press not used here goes on to the activity.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!onBackPressed() && getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    return true;
                }
                // The down event is consumed as well, so the activity never receives only half of
                // a back press.
                return true;
            }
        });
    }

    /**
     * Own toolbar above the screen's layout. Views added to it later (once both are in place) go
     * into the layout, so screens adding views to their root keep working.
     */
    private static class OwnToolbarLayout extends LinearLayout {

        /**
         * The content as a ViewGroup, or null when the layout's root is a plain view. In that
         * case, added views go into this layout itself.
         */
        private final ViewGroup mContentGroup;

        OwnToolbarLayout(Context context, Toolbar toolbar, View content) {
            super(context);
            setOrientation(VERTICAL);
            // The toolbar wraps its height. The content gets zero height and a weight of 1, so it
            // fills all the space below the toolbar.
            addView(toolbar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            // Assigned only after both addView calls. During the constructor this field is still
            // null, so the overridden addView places the toolbar and the content in this layout
            // itself.
            mContentGroup = content instanceof ViewGroup ? (ViewGroup) content : null;
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            // The other public addView overloads of ViewGroup end in this three-argument form, so
            // this override catches every later add.
            if (mContentGroup != null) {
                mContentGroup.addView(child, index, params);
            } else {
                super.addView(child, index, params);
            }
        }

        @Override
        protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
            // Views added without params fill the layout, instead of getting LinearLayout's
            // wrap-content default.
            return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }
}
