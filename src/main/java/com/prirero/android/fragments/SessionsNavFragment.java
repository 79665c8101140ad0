/*
 * Loads the nav's data source, works out each row's render info, groups the rows into day pages
 * for the pager, and then loads the saved filter selection and passes it to the view. Data and
 * control run onCreateView → loadSessions(true) → onSourceLoaded → PreCalculateFields →
 * displaySessions → buildSessionPages and the adapter update → loadAndApplyFilters. mAllSessions
 * is shared state: displaySessions replaces it, and the filters loader reads it off the main
 * thread to collect the choices. mFiltersDocument stays null until a filters load succeeds, and
 * the switch, the filter screen and clearing all wait on it. The clear-filters receiver lives from
 * onCreate to onDestroy, so it outlasts any recreation of the view.
 */
package com.prirero.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.SessionsViewPagerAdapter;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.models.FiltersDocument;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.prirero.android.metadata.BundleKeys;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.SessionsFragmentView;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.RenderValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agenda screen: the nav's sessions split into one page per day (a SessionsListFragment each) in a
 * pager with a title strip. A row's day is its data source mapping "day" rendered with the row
 * (e.g. "{{day}}"); pages keep the order in which their days first appear and take the rendered
 * day as title. Search and filters are passed on to every page.
 */
public class SessionsNavFragment extends NavFragment<SessionsFragmentView> {
    protected static final String TAG = SessionsNavFragment.class.getSimpleName();

    /**
     * Name of the data source mapping whose template renders a row's day; read in
     * buildSessionPages.
     */
    public static final String DAY_MAPPING_KEY = "day";
    /**
     * Row field read by SessionType.fromSingleSessionData and compared case-insensitively with
     * each kind's value.
     */
    public static final String AGENDA_TYPE_KEY = "agenda_type";

    /**
     * Kind of an agenda row, read from the row's "agenda_type". The value is also the key of the
     * row's own block in the nav's "render". Masters open a group whose tracks follow them.
     */
    public enum SessionType {
        Master("master"),
        Master2("master2"),
        Regular("regular"),
        Regular2("regular2"),
        Track("track");

        public final String type;
        /**
         * Row render type of the row last resolved for this kind; set by whoever resolves the
         * row's render block.
         */
        public NavFragment.RowRenderType rowRenderType;

        SessionType(String type) {
            this.type = type;
        }

        public String getValue() {
            return type;
        }

        /**
         * Rows without a known agenda_type are regular sessions.
         */
        public static SessionType fromSingleSessionData(Map<String, Object> singleSessionData) {
            Object agendaType = singleSessionData.get(AGENDA_TYPE_KEY);
            if (agendaType != null) {
                for (SessionType sessionType : values()) {
                    // Any value is turned into text before the comparison, so "MASTER" or "Master"
                    // both give Master, while an unknown value such as "keynote" falls through to
                    // Regular.
                    if (sessionType.type.equalsIgnoreCase(String.valueOf(agendaType))) {
                        return sessionType;
                    }
                }
            }
            return Regular;
        }
    }

    /**
     * One day of sessions: its title and its rows.
     */
    public static class SessionPage {
        protected final String mTitle;
        /**
         * Held as passed in, not copied, so the page and whoever built the list share the same
         * rows.
         */
        protected final ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mValues;

        public SessionPage(String title, ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> values) {
            mTitle = title;
            mValues = values;
        }

        public String getTitle() {
            return mTitle;
        }

        public ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> getValues() {
            return mValues;
        }
    }

    protected SessionsFragmentView mView;
    protected SessionsViewPagerAdapter mPagerAdapter;
    /**
     * Rows of the last load with null rows dropped; replaced whole in displaySessions and read by
     * the filters loader as it is when that loader runs.
     */
    protected List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> mAllSessions = new ArrayList<>();
    /**
     * Null before the first successful filters load and again right after returning from the
     * filter screen; while null, the switch opens nothing and clearSelectedFilters does nothing.
     */
    protected FiltersDocument mFiltersDocument;
    private SwitchCompat mFiltersSwitchView;
    private MenuItem mSearchItem;
    /**
     * Last typed or submitted query, kept across menu rebuilds so setNavMenu can put it back into
     * the new SearchView.
     */
    private String mSearchQuery;

    /**
     * The nothing-match button of a page asks, through "<nav id>doc_of_filters_with_choices", for
     * the selected filters to be removed.
     */
    protected final BroadcastReceiver mClearFiltersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearSelectedFilters();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBackStackListener();
        // The action is the nav id followed by the broadcast suffix, so this screen only hears
        // requests addressed with its own nav id.
        LocalBroadcastManager.getInstance(mApp).registerReceiver(mClearFiltersReceiver,
                new IntentFilter(getNavDoc().getId() + BundleKeys.Fragment.SessionsList.CLEAR_FILTERS_BROADCAST));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_sessions_nav);
        mView = new SessionsFragmentView(this, getNavDoc(), view);
        mPagerAdapter = new SessionsViewPagerAdapter(getChildFragmentManager(), getActivity(), getNavDoc());
        mView.setPagerAdapter(mPagerAdapter);
        mView.setupViews();
        // Content and placeholder both start hidden; displaySessions or the load error later shows
        // the right one.
        mView.hideNoDataPlaceholder();
        mView.hideContent();
        // true marks the first load, on which filters are applied only if some are already
        // selected.
        loadSessions(true);
        return mView.getView();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mApp).unregisterReceiver(mClearFiltersReceiver);
        super.onDestroy();
    }

    @Override
    protected void onReloadTriggered() {
        loadSessions(false);
    }

    @Override
    protected void onPoppedFromBackStack() {
        // Back from the filter screen: read the saved choices again and apply them.
        mFiltersDocument = null;
        // Passing false makes the reloaded filters apply even with nothing selected, so a
        // selection cleared on the filter screen also resets the pages.
        loadAndApplyFilters(false);
    }

    protected void loadSessions(final boolean firstLoading) {
        getNavDoc().getSourceLoader().loadSource(new SourceConsumer() {
            @Override
            protected void onError() {
                super.onError();
                // The load can finish after the view is gone, hence the check here and in
                // displaySessions.
                if (mView != null) {
                    mView.showNothingFoundPlaceholder();
                }
            }

            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                // PreCalculateFields pairs each row's render info with its values; onSuccess hands
                // that list to displaySessions.
                new PreCalculateFields(getNavDoc(), sourceItems) {
                    @Override
                    protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowData) {
                        displaySessions(rowData, firstLoading);
                    }
                }.execute();
            }
        });
    }

    protected void displaySessions(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> rowData,
                                   boolean firstLoading) {
        // The field is replaced rather than cleared, so a list already handed to a running filters
        // load keeps its rows.
        mAllSessions = new ArrayList<>();
        for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> row : rowData) {
            // rows whose precalculation did not finish are left out
            if (row != null) {
                mAllSessions.add(row);
            }
        }
        // Without a view only the rows are kept; pages and filters wait for the next load.
        if (mView == null) {
            return;
        }

        List<SessionPage> pages = buildSessionPages(mAllSessions);
        // An empty page list, such as a source with no rows, leads to the nothing-found
        // placeholder below.
        mPagerAdapter.updateList(pages);

        if (pages.isEmpty()) {
            mView.showNothingFoundPlaceholder();
            mView.hideContent();
        } else {
            mView.hideNoDataPlaceholder();
            mView.showContent();
        }
        // Runs after the adapter has the new pages, so the filter reaches them.
        loadAndApplyFilters(firstLoading);
    }

    protected List<SessionPage> buildSessionPages(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> sessions) {
        // With no data source, or an empty or missing day mapping, every row goes on one page
        // titled with the nav title (an empty string if that is null).
        String dayTemplate = getNavDoc().getDataSource() != null ? getNavDoc().getDataSourceMapping(DAY_MAPPING_KEY) : null;
        // LinkedHashMap keeps days in first-appearance order: rows rendering "Tue", "Mon", "Tue"
        // give the pages Tue (2 rows) then Mon (1 row), so page order follows the source order,
        // not the calendar.
        Map<String, ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> days = new LinkedHashMap<>();

        for (Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> session : sessions) {
            // The key is the rendered text, so two rows share a page only if they render exactly
            // the same string.
            String day = Strings.isNullOrEmpty(dayTemplate)
                    ? Strings.nullToEmpty(getNavDoc().getTitle())
                    : MustacheHelper.execute(dayTemplate, new RenderValues(session.second));
            ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> daySessions = days.get(day);
            if (daySessions == null) {
                daySessions = new ArrayList<>();
                days.put(day, daySessions);
            }
            daySessions.add(session);
        }

        List<SessionPage> pages = new ArrayList<>(days.size());
        for (Map.Entry<String, ArrayList<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>>> day : days.entrySet()) {
            pages.add(new SessionPage(day.getKey(), day.getValue()));
        }
        return pages;
    }

    @Override
    public void setNavMenu() {
        // Detaches the previous SearchView's listener and resets mSearchItem before the menu is
        // rebuilt below.
        clearQueryTextListener();
        Menu menu = inflateMenu(R.menu.list_nav_options);

        // The filter item needs both filter settings and a nav id, the same conditions
        // loadAndApplyFilters checks, since the filters record is named after the id.
        boolean filterMenuItemRequired = getNavDoc().getFilterSettings() != null && getNavDoc().getId() != null;
        boolean searchMenuItemRequired = getNavDoc().isSearchable();

        MenuItem filtersMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        mSearchItem = menu.findItem(R.id.menu_search);
        filtersMenuItem.setVisible(filterMenuItemRequired);
        mSearchItem.setVisible(searchMenuItemRequired);

        if (filterMenuItemRequired) {
            mFiltersSwitchView = (SwitchCompat) MenuItemCompat.getActionView(filtersMenuItem).findViewById(R.id.switchForActionBar);
            mFiltersSwitchView.setText(getTrHelper().find("filters.title"));
            // While the filters are not loaded yet the switch keeps its default state until
            // loadAndApplyFilters sets it.
            if (mFiltersDocument != null) {
                mFiltersSwitchView.setChecked(mFiltersDocument.hashSelectedFilters());
            }
            mFiltersSwitchView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens on finger release only and returns false, so the switch still handles
                    // the touch itself; the filter screen is added under the tag "<nav
                    // id>-filter".
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP && mFiltersDocument != null) {
                        String id = getNavDoc().getId();
                        FragmentHelper.addTopFragment(FilterFragment.newInstance(id, mFiltersDocument), id + "-filter", false, getActivity());
                    }
                    return false;
                }
            });
        }

        if (searchMenuItemRequired) {
            mSearchItem.setTitle(getTrHelper().find("general.search"));
            MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing the search box resets the view's search, while mSearchQuery keeps
                    // its value.
                    if (mView != null) {
                        mView.resetSearch();
                    }
                    return true;
                }
            });
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mSearchQuery = query;
                    if (mView != null) mView.onSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every keystroke searches as well as a submit, so the results follow the
                    // typing.
                    mSearchQuery = newText;
                    if (mView != null) mView.onSearch(newText);
                    return true;
                }
            });
            if (!Strings.isNullOrEmpty(mSearchQuery)) {
                // Restoring with submit set to true searches the pages again at once, and the box
                // opens expanded instead of as an icon.
                searchView.setQuery(mSearchQuery, true);
                searchView.setIconifiedByDefault(false);
            }
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        clearQueryTextListener();
    }

    /**
     * Also runs when the menu is destroyed; nulling mSearchItem makes a second call do nothing.
     */
    private void clearQueryTextListener() {
        if (mSearchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(null);
            }
            mSearchItem = null;
        }
    }

    /**
     * Loads (or creates) the filters record "<nav id>-filter" of the event settings database, with
     * the choices found in all the sessions, and hands the selection to every page.
     */
    protected void loadAndApplyFilters(final boolean firstLoading) {
        // Without an id there is nothing to name the record by, and without filter settings there
        // is nothing to load.
        if (getNavDoc().getId() == null || getNavDoc().getFilterSettings() == null) return;

        new AsyncTask<Void, Void, FiltersDocument>() {
            @Override
            protected FiltersDocument doInBackground(Void... none) throws IOException {
                // Loading or creating the record touches the database, so it runs off the main
                // thread; it uses mAllSessions as it stands at that moment.
                return ListNavFragment.loadFiltersDocument(getNavDoc(), mAllSessions);
            }

            @Override
            protected void onError(Throwable t) {
                // On failure mFiltersDocument keeps its previous value (null after a back-stack
                // pop), so the switch and clearing stay inactive.
                PrireRoLog.e(TAG, "Error at loading filter for doc: " + getNavDoc().getId(), t);
            }

            @Override
            protected void onSuccess(FiltersDocument result) {
                mFiltersDocument = result;
                if (mFiltersSwitchView != null) {
                    mFiltersSwitchView.setChecked(result.hashSelectedFilters());
                }
                // On the first load with nothing selected the pages stay as they are; otherwise
                // the view is filtered even with an empty selection, which removes an earlier
                // filter.
                if (mView != null && (!firstLoading || result.hashSelectedFilters())) {
                    mView.filter(result);
                }
            }
        }.execute();
    }

    protected void clearSelectedFilters() {
        if (mFiltersDocument == null) return;
        // The selection is cleared in memory and on the switch at once; if the save below fails,
        // an error dialog shows and the pages are not filtered again.
        mFiltersDocument.clearSelectedFilters();
        if (mFiltersSwitchView != null) {
            mFiltersSwitchView.setChecked(false);
        }

        new SimpleTask() {
            @Override
            protected void doInBackground() throws IOException {
                // Saves into the active event's settings database, where loadAndApplyFilters reads
                // the record, so the next load sees the cleared selection.
                PrireRoDatabase db = mApp.getActiveEvent().getEventSettingsDb();
                db.update(mFiltersDocument);
            }

            @Override
            protected void onError(Throwable t) {
                super.onError(t);
                ErrorUiNotifier.showDialog(1600, "general.operation_failed");
            }

            @Override
            protected void onSuccess() {
                if (mView != null) {
                    // The pages are filtered again only after the save succeeds.
                    mView.filter(mFiltersDocument);
                }
            }
        }.execute();
    }
}
