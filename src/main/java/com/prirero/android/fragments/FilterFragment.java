/*
 * Lets the user pick filter choices from an expandable list and saves them to the active event's
 * settings database before leaving. The filters document and the id of the fragment being filtered
 * travel in the arguments bundle built by newInstance. onCreateView seeds FilterExpandableAdapter
 * with the document's available filters and current selection. Both the done item and a back press
 * go through saveFiltersAndPopBack, which writes the checked positions into the document, creates
 * or updates it off the UI thread, and pops the back stack only on success.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.reporting.utils.CrittercismUtils;
import com.prirero.android.ui.elements.FilterExpandableAdapter;
import com.prirero.android.ui.views.FilterFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Arrays;

/**
 * Fragment that is used for a filter item, whose selection alters results in fragment specified
 * by nav_fragment_under_filtering id.
 */
public class FilterFragment extends CoreFragment {

    /**
     * Prefix for the screen breadcrumbs; the filtered fragment's id is appended in onStart and
     * onStop.
     */
    private static final String BREAD_CRUMB_NAME = "filtering of ";
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();
    private static final String TAG = FilterFragment.class.getSimpleName();

    FilterFragmentView mView;
    FiltersDocument filtersDoc;
    private FilterExpandableAdapter mFiltersAdapter;

    public static FilterFragment newInstance(String navFragmentUnderFilteringId,
                                             FiltersDocument filtersDoc) {

        FilterFragment filterFragment = new FilterFragment();
        Bundle arguments = new Bundle();
        arguments.putString("nav_fragment_under_filtering_id",navFragmentUnderFilteringId);
        // The document is stored only when non-null; otherwise the key is absent from the
        // arguments.
        if (filtersDoc != null)
            arguments.putSerializable("doc_of_filters_with_choices",filtersDoc);
        filterFragment.setArguments(arguments);
        return filterFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The instance is retained across activity recreation, so filtersDoc and the adapter with
        // its checked state survive it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        CrittercismUtils.leaveOpenScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStart();
        registerBackPressedListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup filtersListContainer = (ViewGroup) inflateFragmentView(inflater, container, R.layout.fragment_filter);
        mView = new FilterFragmentView(this, filtersListContainer);
        filtersDoc = getFiltersDoc();
        // Seeded from the document so previously saved choices appear checked.
        mFiltersAdapter = new FilterExpandableAdapter(getActivity(),
                filtersDoc.getAvailableFilters(), filtersDoc.getSelectedFilterChoices());
        mView.setAdapter(mFiltersAdapter);

        mView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                // The adapter records the clicked child; returning false leaves the list's default
                // child-click handling in place.
                mFiltersAdapter.setClicked(groupPosition, childPosition);

                return false;
            }
        });

        mView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                // Logging only; returning false lets the group expand and collapse normally.
                PrireRoLog.v(TAG, groupPosition+" : "+groupPosition+" ids: "+Arrays.toString(mView.getCheckedItemIds())+"\n id: "+id);
                return false;
            }
        });

        return filtersListContainer;
    }

    protected FiltersDocument getFiltersDoc() {
      return (FiltersDocument)getArguments().getSerializable("doc_of_filters_with_choices");
    }

    protected String getFilteringFragmentId() {
      return getArguments().getString("nav_fragment_under_filtering_id");
    }

    @Override
    public void onStop() {
        CrittercismUtils.leaveCloseScreenBreadcrumb(BREAD_CRUMB_NAME + getFilteringFragmentId());
        super.onStop();
    }

    @Override
    public void setNavMenu() {
        Menu menu = inflateMenu(R.menu.filters_menu);
        MenuItem doneMenuItem = menu.findItem(R.id.menu_done);
        doneMenuItem.setTitle(TrHelper.getInstance().find("general.done"));
        doneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                saveFiltersAndPopBack();
                return true;
            }
        });

        // Despite the variable name, this item clears every choice in the adapter; nothing is
        // stored until done or back triggers a save.
        MenuItem selectAllMenuItem = menu.findItem(R.id.menu_clear_all);
        selectAllMenuItem.setTitle(TrHelper.getInstance().find("filters.clear_all"));
        selectAllMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                mFiltersAdapter.clear();
                return true;
            }
        });
    }

    @Override
    public boolean onBackPressed() {
       // Back is always consumed: it saves and pops instead of leaving directly.
       saveFiltersAndPopBack();
        return true;
    }

    private void saveFiltersAndPopBack() {

        // The spinner is hidden only in onError; on success the fragment is popped instead.
        mView.showSpinner();
        new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException {

                // Runs off the UI thread and needs an active event to reach its settings database.
                PrireRoDatabase eventSettingsDb = mApp.getActiveEvent().getEventSettingsDb();
                // Checked positions are copied into the document before writing, so the stored
                // document matches the list.
                filtersDoc.setSelectedFilterChoices(mFiltersAdapter.getCheckedPositions());

                // isNew chooses between creating the document and updating the existing one.
                if (filtersDoc.isNew())
                    eventSettingsDb.create(filtersDoc);
                else
                    eventSettingsDb.update(filtersDoc);
            }
            @Override
            protected void onError(Throwable t) {
                // On failure the spinner is hidden and a dialog shown, and the fragment stays so
                // the user can retry.
                mView.hideSpinner();
                super.onError(t);
                ErrorUiNotifier.showDialog(1600, "general.operation_failed");
            }

            @Override
            protected void onSuccess() {
                // Leaves only after the write succeeded.
                getFragmentManager().popBackStack();
            }
        }.execute();
    }
}
