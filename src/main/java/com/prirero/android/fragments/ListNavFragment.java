/*
 * Shows a navigation document's rows in a list, with optional search and filter controls in the
 * action bar. onCreate picks the adapter from the document's decoration type. When the adapter is
 * empty, onCreateView loads the source, pre-calculates row fields in the background and passes the
 * rows to displayListSourceItems, which refills the adapter and then rebuilds the filter choices.
 * loadAndBuildFiltersChoices reads or creates the "<nav id>-filter" record in the event settings
 * database and stores it in mFiltersDocument, which the filter switch, the remove-filters button
 * and the back-stack handler all read. Search text flows from the SearchView listeners to the
 * view's onSearch.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.adapters.FilteringFinishedListener;
import com.prirero.android.adapters.GroupedAdapter;
import com.prirero.android.adapters.IndexedAdapter;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.Filter;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.ListFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Receives filtering results through onFilteringFinished, and each adapter is built with this
 * fragment as its first argument.
 */
public class ListNavFragment
        extends NavFragment<ListFragmentView>
        implements FilteringFinishedListener {
    protected static final String TAG = ListNavFragment.class.getSimpleName();

    /**
     * Built once in onCreate and kept when the view is re-created, so a non-empty adapter lets
     * onCreateView skip reloading the source.
     */
    protected ModelAdapter mAdapter;

    private SwitchCompat mFiltersSwitchView;
    /**
     * Null until loadAndBuildFiltersChoices finishes, and reset to null when the fragment is
     * popped from the back stack; the filter switch's task waits until it is non-null.
     */
    FiltersDocument mFiltersDocument;
    /**
     * Last text from the SearchView, kept so setNavMenu can restore the query when the menu is
     * rebuilt.
     */
    private String searchQuery;

    /**
     * Pending wait-for-filters task; its own callbacks clear it, and onStop cancels it if it is
     * still set.
     */
    private SimpleTask mCheckFiltersDocTask;

    protected ListFragmentView mView;

    /**
     * Set by setNavMenu and nulled by clearQueryTextListener after the listener is detached.
     */
    private MenuItem searchItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has assigned mView, so the view wrapper exists here.
        mView.setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Indexed and grouped decorations get their own adapters; every other decoration type
        // falls back to the plain ModelAdapter.
        switch (getNavDoc().getDecorationType()) {
            case IndexedDecoration:
                mAdapter = new IndexedAdapter(this, getActivity(), getNavDoc());
                break;
            case GroupedDecoration:
                mAdapter = new GroupedAdapter(this, getActivity(), getNavDoc());
                break;
            default:
                mAdapter = new ModelAdapter(this, getActivity(), getNavDoc());
                break;
        }
        registerBackStackListener();
    }

    @Override
    public void setNavMenu() {
        // Detaches the previous SearchView listener and clears any shown search before the fresh
        // menu is inflated, so the old listener stops pushing queries.
        clearQueryTextListener();
        Menu menu = inflateMenu(R.menu.list_nav_options);

        // Filtering needs both filter settings and a document id, because the stored filters
        // record is keyed by "<id>-filter".
        boolean filterMenuItemRequired = getNavDoc() != null &&
                getNavDoc().getFilterSettings() != null && getNavDoc().getId()!= null;

        boolean searchMenuItemRequired = getNavDoc() != null && getNavDoc().isSearchable();

        final MenuItem filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        searchItem = menu.findItem(R.id.menu_search);

        if (!filterMenuItemRequired) {
            filtersMenuItem.setVisible(false);
        }

        if (!searchMenuItemRequired) {
            searchItem.setVisible(false);
        }

        // A null filters item returns from setNavMenu early, which also skips the search setup
        // below.
        if (filterMenuItemRequired) {
            if (filtersMenuItem == null) return;
            // The switch lives in the item's action view; its checked state mirrors whether the
            // stored filters document has selected filters.
            mFiltersSwitchView = (SwitchCompat) MenuItemCompat.getActionView(filtersMenuItem).findViewById(R.id.switchForActionBar);
            if (mFiltersDocument!=null) {
                mFiltersSwitchView.setChecked(mFiltersDocument.hashSelectedFilters());
            }
            mFiltersSwitchView.setText(getTrHelper().find("filters.title"));
            // A touch listener rather than a change listener: on finger-up it opens the filter
            // screen, and returning false lets the switch still handle the touch itself.
            mFiltersSwitchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP) {
                        // The filters document may still be loading, so a background task polls
                        // once a second until it is set and only then opens FilterFragment with
                        // it.
                        mCheckFiltersDocTask = new SimpleTask() {
                            @Override
                            protected void doInBackground() throws Exception {
                                while (mFiltersDocument == null) {
                                    Thread.sleep(TimeUnit.SECONDS.toMillis(1), 0);
                                }
                            }

                            @Override
                            protected void onSuccess() {
                                mCheckFiltersDocTask = null;
                                String id = getNavDoc().getId();
                                FilterFragment filterFragment = FilterFragment.newInstance(id, mFiltersDocument);
                                // The fragment tag "<id>-filter" matches the key of the stored
                                // filters record.
                                FragmentHelper.addTopFragment(filterFragment, id + "-filter", false, getActivity());
                            }

                            @Override
                            protected void onError(Throwable t) {
                                Toast.makeText(PrireRoApplication.getInstance().getApplicationContext(), "Unable to display filter try again or contact PrireRo", Toast.LENGTH_SHORT).show();
                                mCheckFiltersDocTask = null;
                            }
                        };
                        mCheckFiltersDocTask.execute();
                    }
                    return false;
                }
            });
        }

        if (searchMenuItemRequired) {
            // A null search item likewise returns early.
            if (searchItem == null) return;
            final MenuItem finalSearchItem = searchItem;
            finalSearchItem.setTitle(getTrHelper().find("general.search"));
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return false;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if (mView != null) {
                        mView.resetSearch();
                    }
                    return true;
                }
            });
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit always updates searchQuery, while text changes update it only when
                    // the view exists.
                    searchQuery = query;
                    if (mView != null) mView.onSearch(searchQuery);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if (mView != null) {
                        searchQuery = newText;
                        mView.onSearch(searchQuery);
                    }
                    return true;
                }
            });

            // Restores a query kept from before the menu was rebuilt; setQuery with submit true
            // fires onQueryTextSubmit, so the list is searched again, and the field is shown
            // expanded and focused.
            if (!Strings.isNullOrEmpty(searchQuery)) {
                searchView.setQuery(searchQuery, true);
                searchView.setIconifiedByDefault(false);
                searchView.requestFocus();
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Detaches the search listener when the options menu goes away, just as setNavMenu does
        // before inflating.
        clearQueryTextListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = this.inflateFragmentView(inflater, container, R.layout.fragment_list_nav);
        // A new view wrapper is made on each onCreateView, but the adapter from onCreate is
        // reused.
        mView = new ListFragmentView(this, getNavDoc(), view);
        mView.setAdapter(mAdapter);

        // Only an empty adapter starts a load; if rows are already present, the list is shown
        // straight from the adapter.
        if (mAdapter.getCount() == 0) {
            mView.showSpinner();
            mView.hideContent();
            mView.setSearchTemplate(getNavDoc().getSearchTemplate());
            SourceLoader sourceLoader = getNavDoc().getSourceLoader();
            // Loading is asynchronous: an error hides the spinner and shows the nothing-found
            // placeholder, while success pre-calculates row fields in the background and then
            // displays the rows as a first load.
            sourceLoader.loadSource(new SourceConsumer() {

                @Override
                protected void onError() {
                    super.onError();
                    mView.hideSpinner();
                    mView.showNothingFoundPlaceholder();
                }

                @Override
                public void onSourceLoaded(final List<Map<String, Object>> sourceItems) {
                    if (mView != null) mView.setSearchTemplate(getNavDoc().getSearchTemplate());
                    new PreCalculateFields(getNavDoc(), sourceItems) {
                        @Override
                        protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowData) {
                            // firstLoading is true here, so filters with no selection are not
                            // applied after this load; see loadAndBuildFiltersChoices.
                            displayListSourceItems(rowData, true);
                            ListNavFragment.this.mView.hideSpinner();
                            ListNavFragment.this.mView.showContent();
                        }
                    }.execute();
                }
            });
        }

        // Clearing filters updates the in-memory document and the switch first, then writes the
        // document to the event settings database; the list is filtered again only after the write
        // succeeds.
        mView.setOnRemoveFiltersButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFiltersDocument.clearSelectedFilters();
                mView.hideNoDataPlaceholder();
                mFiltersSwitchView.setChecked(false);

                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws IOException {
                        PrireRoDatabase db = mApp.getActiveEvent().getEventSettingsDb();
                        db.update(mFiltersDocument);
                    }

                    @Override
                    protected void onError(final Throwable t) {
                        super.onError(t);
                        ErrorUiNotifier.showDialog(1600, "general.operation_failed");
                    }

                    @Override
                    protected void onSuccess() {
                        mView.filter(mFiltersDocument);
                    }
                }.execute();
            }
        });

        return mView.getView();
    }

    @Override
    protected void onPoppedFromBackStack() {
        mFiltersDocument = null;
        this.loadAndBuildFiltersChoices(false);
    }

    @Override
    public void onStop() {
        // Cancels a pending wait for the filters document so it does not open FilterFragment after
        // the fragment has stopped.
        if (mCheckFiltersDocTask != null) mCheckFiltersDocTask.cancel(true);
        super.onStop();
    }

    @Override
    protected void onReloadTriggered() {
        NavDocument navDocument = getNavDoc();
        SourceLoader sourceLoader = navDocument.getSourceLoader();
        sourceLoader.loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> data) {
                new PreCalculateFields(getNavDoc(), data) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowData) {
                        displayListSourceItems(rowData, false);
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onFilteringFinished(FilterResult result) {
        // Only the no-match result is acted on; any other result leaves the view as it is.
        if (result == FilterResult.NOTHING_MATCH_FILTERS) {
            this.mView.showNothingMatchPlaceholder();
        }
    }

    /**
     * Does nothing when no search item is held; otherwise it clears the shown search, detaches the
     * listener and forgets the item.
     */
    private void clearQueryTextListener() {
        if (searchItem != null) {
            // clear last query
            if (mView != null) mView.onSearch("");
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(null);
            searchItem = null;
        }
    }

    /**
     * Replaces the adapter's rows and switches between the nothing-found placeholder and the
     * content. The filters rebuild reads the adapter's original values, so it is started only
     * after addAll; it runs asynchronously, so notifyDataSetChanged does not wait for it.
     */
    protected void displayListSourceItems(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> sourceItems,
                                          boolean firstLoading) {

        if (sourceItems.isEmpty()) {
            this.mView.showNothingFoundPlaceholder();
        } else {
            this.mView.hideNoDataPlaceholder();
        }

        mAdapter.clear();
        mAdapter.addAll(sourceItems);

        this.loadAndBuildFiltersChoices(firstLoading);
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Skips documents without an id or filter settings. The document is built in the background
     * from the adapter's original rows. On error an empty FiltersDocument is stored so the
     * switch's waiting task can go on. On success nothing is stored when the menu switch was never
     * set up.
     */
    private void loadAndBuildFiltersChoices(final boolean firstLoading) {
        if (getNavDoc().getId() == null || getNavDoc().getFilterSettings() == null) return;

        new AsyncTask<Void, Void, FiltersDocument>() {
            @Override
            protected FiltersDocument doInBackground(Void... none) throws IOException {
                return loadFiltersDocument(getNavDoc(), mAdapter.getOriginalValues());
            }

            @Override
            protected void onError(Throwable t) {
                PrireRoLog.e(TAG, "Error at loading filter for doc: " + getNavDoc().getId(), t);
                mFiltersDocument = new FiltersDocument();
            }

            @Override
            protected void onSuccess(FiltersDocument result) {
                if (mFiltersSwitchView == null) return;
                mFiltersDocument = result;
                mFiltersSwitchView.setChecked(mFiltersDocument.hashSelectedFilters());
                // Later loads always filter, while a first load filters only when some choice is
                // selected, with a toast in that case. For example, a first load with no selection
                // makes no filter call, but a reload with no selection filters with the empty
                // selection.
                if (!firstLoading || mFiltersDocument.hashSelectedFilters()) {
                    if (mView != null) {
                        if (mFiltersDocument.hashSelectedFilters()) {
                            mView.displayShortToast(getTrHelper().find("filters.applying_filters"));
                        }
                        mView.filter(mFiltersDocument);
                    }
                }
            }
        }.execute();
    }

    /**
     * Loads the filters record "<nav id>-filter" of the event settings database, or creates it,
     * with the choices found in the rows.
     */
    static FiltersDocument loadFiltersDocument(NavDocument navDoc,
                                               List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rows) throws IOException {
        PrireRoDatabase db = mApp.getActiveEvent().getEventSettingsDb();
        String id = navDoc.getId() + "-filter";
        // Choices are rendered from the current rows before the stored record is read, so the two
        // can be compared.
        ArrayList<Filter> filter = renderedFilters(navDoc.getFilterSettings(), rows);
        FiltersDocument filtersDocument;

        try {
            filtersDocument = db.get(FiltersDocument.class, id);
            // When the rendered filters differ from the stored ones by Filter.equals, the selected
            // choices are reset to null; the changed record is returned here without being written
            // back.
            if (!filter.equals(filtersDocument.getAvailableFilters())) {
                filtersDocument.setAvailableFilters(filter);
                filtersDocument.setSelectedFilterChoices(null);
            }
        } catch (IOException e) {
            PrireRoLog.w(TAG, "Unable to load filter for doc: " + navDoc.getId());
            filtersDocument = new FiltersDocument();
            filtersDocument.setId(id);
            filtersDocument.setAvailableFilters(filter);
            db.create(filtersDocument);
        }

        return filtersDocument;
    }

    /**
     * Builds one Filter per non-reset setting, in settings order. With no predefined values, the
     * choices come from each row's rendered values, skipping values already collected from earlier
     * rows; otherwise the predefined values are used as given. Either list is then sorted
     * case-insensitively. For example, rows giving [b, a] and [a, c] collect [b, a, c], which
     * sorts to [a, b, c].
     */
    private static ArrayList<Filter> renderedFilters(List<FilterSettings> loadedFilterSettings,
                                                     List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rows) {
        ArrayList<Filter> filtersAvailable = new ArrayList<>(loadedFilterSettings.size());

        for (FilterSettings filterSettings : loadedFilterSettings) {
            if (filterSettings.isReset()) continue;

            Filter filter = new Filter();
            // The title template is rendered with a new RenderValues, not with any row's values.
            filter.setTitle(MustacheHelper.execute(filterSettings.getTitleTemplate(), new RenderValues()));
            ArrayList<String> possibleChoices = new ArrayList<String>();

            if (filterSettings.getPredefinedValues().isEmpty()) {
                for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> data : rows) {
                    List<String> rowSelectedChoice = filterSettings.getRenderedFilterChoiceValuesForRow(data.second);
                    // Values already collected are removed from this row's list before appending;
                    // matching uses equals, which is case-sensitive, so "A" and "a" stay separate
                    // choices.
                    rowSelectedChoice.removeAll(possibleChoices);
                    possibleChoices.addAll(rowSelectedChoice);
                }
            } else {
                possibleChoices.addAll(filterSettings.getPredefinedValues());
            }
            Collections.sort(possibleChoices, String.CASE_INSENSITIVE_ORDER);
            filter.setChoicesName(possibleChoices);
            filtersAvailable.add(filter);
        }
        return filtersAvailable;
    }
}
