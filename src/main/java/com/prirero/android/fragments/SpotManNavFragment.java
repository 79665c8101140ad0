/*
 * Builds the drawer menu from the active event's spotman nav document and keeps it current. Reload
 * triggers are collected from every element's data source, and each trigger fetches the event's
 * spotman document again and rebuilds the view with it. The document is picked, and the own
 * toolbar turned off, before super.onCreate runs.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.views.SpotManFragmentView;
import com.prirero.android.utils.ReloadTriggers;

/**
 * The side menu ("spotman") shown in the drawer next to home. It is created without a nav
 * document and shows the active event's "nav_spotman" document: one row per element (navs,
 * profile, sync state). It has no toolbar, title or menu of its own.
 */
public class SpotManNavFragment extends NavFragment<SpotManFragmentView> {
    protected static final String TAG = SpotManNavFragment.class.getSimpleName();

    protected SpotManFragmentView mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only filled in when no document was set beforehand; with no active event it stays null,
        // and getReloadTriggers then adds only the base triggers.
        if (getNavDoc() == null) {
            PrireRoEvent activeEvent = mApp.getActiveEvent();
            if (activeEvent != null) {
                setNavDoc(activeEvent.getSpotManDoc());
            }
        }
        setOwnToolbar(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_spotman_nav);
        mView = new SpotManFragmentView(this, getNavDoc(), view);
        mView.setupViews();
        return mView.getView();
    }

    @Override
    protected ReloadTriggers getReloadTriggers() {
        // The rows reload when any element's source changes.
        ReloadTriggers triggers = super.getReloadTriggers();
        if (getNavDoc() != null) {
            for (NavDocument element : getNavDoc().getElements()) {
                DataSource ds = element.getDataSource();
                if (ds != null) {
                    triggers.addAll(ds.getReloadTriggers());
                }
            }
        }
        return triggers;
    }

    @Override
    protected void onReloadTriggered() {
        // The event keeps the current spotman document (it is read again when the event reloads).
        PrireRoEvent activeEvent = mApp.getActiveEvent();
        // If the event has no spotman document, the current one is kept and the view is still
        // rebuilt with it.
        if (activeEvent != null && activeEvent.getSpotManDoc() != null) {
            setNavDoc(activeEvent.getSpotManDoc());
        }
        if (mView != null) {
            // The view gets the document before setupViews, so the rows come from the new
            // document.
            mView.setNavDoc(getNavDoc());
            mView.setupViews();
        }
    }

    @Override
    public void setTitle() {
        // the drawer menu leaves the title to the screen beside it
    }

    @Override
    public void setNavMenu() {
    }
}
