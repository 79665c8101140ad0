package com.prirero.android.ui.views;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.fragments.CoreFragment;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.EventTheme;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.NavEvent;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;

/**
 * Core version of a fragment view class.
 */
public abstract class CoreFragmentView {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    protected static final String TAG = CoreFragmentView.class.getSimpleName();

    protected final ThemeHelper mThemeHelper = ThemeHelper.getInstance();
    protected final TrHelper mTrHelper = TrHelper.getInstance();

    protected final View mFragmentView;
    protected final CoreFragment mFrg;
    protected NavDocument mNavDoc;

    protected CoreFragmentView(CoreFragment frg, NavDocument navDoc, View view){
        mFrg = frg;
        mNavDoc = navDoc;
        mFragmentView = view;

        // Making the root clickable stops touches from falling through to views underneath this
        // fragment.
        if ( mFragmentView != null ) {
            mFragmentView.setClickable(true);
        }
    }

    public static abstract class FragmentViewHolder{

        final View mView;

        protected FragmentViewHolder(View view){
            mView = view;
        }

        public View getView() { return mView; }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // Public accessors
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Hook for showing a spinner; does nothing by default
     */
    public void showSpinner() {};

    /**
     * Hook for hiding a spinner; does nothing by default
     */
    public void hideSpinner() {};

    /**
     * Displays a native toast message
     * @param message the message to display
     */
    public void displayToast(String message) {
        // The application context is used so a toast can still be shown when the fragment's
        // activity is gone.
        Context context = PrireRoApplication.getInstance().getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Displays a native toast message with a short length timeout
     * @param message the message to display
     */
    public void displayShortToast(String message) {
        Context context = PrireRoApplication.getInstance().getApplicationContext();
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Execute the list of {@link NavEvent}s, rendering each target with the given mappings.
     * Failing events are logged and skipped.
     *
     * @param events the list of events to execute
     * @param mappings the mappings used to render the {@link NavEvent} targets
     */
    protected void executeNavEvents(List<NavEvent> events, RenderValues mappings) {
        // Each event is handled on its own; one failing target is logged and the rest still run.
        for(NavEvent event : events) {
            try {
                // The target is a template filled in from the mappings, then parsed into a URI
                // whose function runs against this fragment.
                String target = MustacheHelper.execute(event.getTarget(), mappings);

                PrireRoUri uri = PrireRoUri.parse(target);
                uri.getFunction().execute(mFrg, mFrg.getPrireRoActivity());
            }
            catch(Exception e) {
                PrireRoLog.e(TAG, "Unable to execute nav event: " + event.getTarget(), e);
            }
        }
    }

    /**
     * Theme the controls found in this fragment; does nothing by default.
     */
    protected void themeViews() {
        return;
    }

    /**
     * Return a reference to the nav directive that describes this view
     *
     * @return reference to the nav theme's directive
     */
    public JsonNode getNavThemeDirectives() {
        // Subclasses may override this to take styling from a different nav document.
        EventTheme currentTheme = ThemeHelper.getInstance().getEventTheme();
        return currentTheme.getNav(getNavDoc());
    }


    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

    public TrHelper getTrHelper() {
        return mTrHelper;
    }

    public View getView() {
        return mFragmentView;
    }

    public void setNavDoc(NavDocument navDoc) {
        mNavDoc = navDoc;
    }

    /**
     * Return a reference to the fragment instance which owns this {@code FragmentView}.
     *
     * @return the fragment
     */
    protected CoreFragment getFragment() {
        return mFrg;
    }

    protected FragmentManager getFragmentManager() {
        return mFrg.getFragmentManager();
    }

    /**
     * Return a reference to the fragment's navigation doc instance.
     *
     * @return the {@code NavDoc}
     */
    protected NavDocument getNavDoc() {
        return mNavDoc;
    }

    /**
     * Translate a String key using the nav type and the i18n overrides of the nav document.
     */
    public String translate(String key) {
        // Unlike some subclasses, this throws if the nav document is null instead of falling back
        // to the key.
        return getTrHelper().findNative(key, getNavDoc().getNavType().getNavString(), getNavDoc().getI18n());
    }

    /**
     * Similar to translate, but without the nav document's i18n overrides.
     */
    public String translateWithoutOverride(String key) {
        return getTrHelper().findNative(key, getNavDoc().getNavType().getNavString());
    }

    public void reThemeViews(){

    }

    public abstract void setupViews();

    public abstract FragmentViewHolder getViewHolder();

}
