/*
 * Fragment that shows a list-style nav document, its headers and elements, through
 * EnumFragmentView. Its reload triggers combine the base ones with those of every header and
 * element data source. Reload notifications redraw the view. For the home document they first
 * re-read it from the device database in the background. On dual panes, the home fragment sets the
 * activity's enum-home flag on resume, clears it on pause, and refreshes the options menu each
 * time.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.DelayedAppReloadReceiver;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.views.EnumFragmentView;
import com.prirero.android.utils.ReloadTriggers;

import java.util.HashMap;
import java.util.List;

public class EnumNavFragment extends NavFragment<EnumFragmentView>
{
    protected static final String TAG = EnumNavFragment.class.getSimpleName();

    protected EnumFragmentView mView;
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected boolean mDualColumn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar is shown only when the activity has one.
        if(getActionBar()!=null){
            getActionBar().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflateFragmentView(inflater, container, R.layout.fragment_enum_nav);
        mView = new EnumFragmentView(this, getNavDoc(), view);
        mView.setupViews();

        return mView.getView();
    }

    // #FIXME: ui stuff should not be done in the fragment
    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause, so the home flag is true only while this home fragment is resumed
        // on dual panes.
        if (isEnumHomeFragment() && mApp.isDualPanes()) {
            getPrireRoActivity().setEnumHomeVisible(true);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isEnumHomeFragment() && mApp.isDualPanes()) {
            getPrireRoActivity().setEnumHomeVisible(false);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void setNavMenu() {}

    @Override
    protected ReloadTriggers getReloadTriggers() {
        // Starts from the base triggers. With a null nav document only those are returned;
        // otherwise every header and element with a data source adds its triggers.
        ReloadTriggers triggers = super.getReloadTriggers();

        if (getNavDoc() != null) {
            for (NavDocument header : getNavDoc().getHeaders()) {
                DataSource ds = header.getDataSource();
                if (ds != null) {
                    triggers.addAll(ds.getReloadTriggers());
                }
            }
            for (NavDocument element : getNavDoc().getElements()) {
                DataSource ds = element.getDataSource();
                if (ds != null) {
                    triggers.addAll(ds.getReloadTriggers());
                }
            }
        }

        return triggers;
    }

    protected boolean isEnumHomeFragment() {
        if (getNavDoc() == null)
            return false;
        // Home is recognised by the nav document id "nav_home1", compared without regard to case.
        return "nav_home1".equalsIgnoreCase(getNavDoc().getId());
    }

    @Override
    @NonNull
    protected BaseAppReloadReceiver getAppReloadReceiver() {
        // Each receiver callback forwards to the fragment method of the same name.
        return new DelayedAppReloadReceiver() {

            // TODO: should invoke only particular method(s) based on reload trigger type that it wants to be notice about

            @Override
            protected void onNotify() {
                EnumNavFragment.this.onNotify();
            }

            @Override
            protected void onDocumentChanged(List<HashMap<String, Object>> changedDocs) {
                EnumNavFragment.this.onDocumentChanged(changedDocs);
            }

        };
    }

    @Override
    protected void onReloadTriggered() {}

    protected void onDocumentChanged(List<HashMap<String, Object>> changedDoc) {
        // The home document is re-read before redrawing; other documents are redrawn from the
        // current nav document. The changed-document list is not inspected.
        if (isEnumHomeFragment()) {
            // reload the home nav document from the database before redrawing

            new EnumNavReloader().execute();
        }else {

            mView.setupViews();
        }
    }

    protected class EnumNavReloader extends SimpleTask {

        protected NavDocument doc;

        @Override
        protected void doInBackground() throws Exception {
            String id = EnumNavFragment.this.getNavDoc().getId();
            // With a null id no lookup runs and doc stays null, which onSuccess then passes to
            // both setNavDoc calls.
            if (id != null) {
                doc = mApp.getActiveEvent().getDeviceDatabase().get(NavDocument.class, id);
            }
        }

        @Override
        protected void onSuccess() {
            // The fragment and the view both receive the new document before setupViews, so the
            // redraw uses the reloaded data.
            EnumNavFragment.this.setNavDoc(doc);
            EnumNavFragment.this.mView.setNavDoc(doc);
            EnumNavFragment.this.mView.setupViews();
        }

    }

    protected void onNotify() {
        // A plain notification redraws from the current nav document without reloading it.
        mView.setupViews();
    }
}
