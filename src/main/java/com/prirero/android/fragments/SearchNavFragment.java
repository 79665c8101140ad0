/*
 * Debounces typing in a toolbar SearchView and runs searches against the nav document's data
 * source, showing the results in a list. Each text change posts a message to mHandler one second
 * ahead and replaces any pending one, while a submit posts it with no delay. The handler calls
 * performSearch only while isActive() returns true. performSearch cancels the previous
 * SearchExecutor, shows a spinner, and converts the raw result through PreCalculateFields before
 * replacing the adapter's rows and hiding the spinner and keyboard.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.tasks.PreCalculateFields;
import com.prirero.android.tasks.SearchExecutor;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.ui.views.SearchFragmentView;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SearchNavFragment extends NavFragment<SearchFragmentView> {
    /**
     * Debounce window of 1000 ms; a newer text change within it replaces the pending search.
     */
    protected static final long SEARCH_DELAY = TimeUnit.SECONDS.toMillis(1);
    protected static final String TAG = SearchNavFragment.class.getSimpleName();

    /**
     * Message what 0 carries the query string in obj; any exception thrown while searching is
     * caught here and dropped.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String token = (String) msg.obj;

            try {
                if (isActive()) {
                    performSearch(token);
                }
            } catch (Exception e) {
            }
        }
    };

    protected SearchFragmentView mView;
    protected ModelAdapter mAdapter;
    protected ObjectMapper mMapper;
    /**
     * Holds the in-flight search so a newer query can cancel it; null when none has been started
     * or after cancelling.
     */
    protected SearchExecutor mCurrentTask;
    /**
     * Kept so clearQueryTextListener can detach the listener from the SearchView of the previously
     * inflated menu.
     */
    private MenuItem searchItem;

    public SearchNavFragment() {
        mMapper = ObjectMapperFactory.getObjectMapper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Built here, before onCreateView, which passes mAdapter to SearchFragmentView.
        mAdapter = new ModelAdapter(getActivity(), getNavDoc());
    }

    @Override
    public void setNavMenu() {
        // Detaches the listener of any earlier SearchView before a new menu is inflated, so only
        // the current view schedules searches.
        clearQueryTextListener();

        Menu menu = inflateMenu(R.menu.list_nav_options);

        searchItem = menu.findItem(R.id.menu_search);
        searchItem.setTitle(getTrHelper().find("general.search"));

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconifiedByDefault(false);

        // Focus and keyboard are requested only when the nav drawer is closed; the keyboard is
        // shown 400 ms after focus is requested.
        if (!getPrireRoActivity().isNavDrawerOpen()) {
            searchView.requestFocus();
            searchView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_FILTER);
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceHelper.showKeyboard(searchView.getContext(), searchView.findFocus());
                }
            }, 400);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Empty text schedules nothing, so clearing the field leaves the previous results
                // in the list; mView is null before onCreateView.
                if (mView != null && newText != null && newText.length() > 0) {
                    // Dropping the pending message debounces: typing "a", "ab", "abc" within one
                    // second leads to a single search for "abc".
                    mHandler.removeMessages(0);

                    final Message msg = mHandler.obtainMessage(0, newText);
                    mHandler.sendMessageDelayed(msg, SEARCH_DELAY);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mView != null && query != null && query.length() > 0) {
                    mHandler.removeMessages(0);

                    final Message msg = mHandler.obtainMessage(0, query);
                    // A zero delay still goes through mHandler, so a submit uses the same isActive
                    // check and cancellation as typing.
                    mHandler.sendMessageDelayed(msg, 0);
                }

                return true;
            }
        });

        // hide filtering item
        MenuItem filterMenuItem = menu.findItem(R.id.menu_filtering_trigger);
        if (filterMenuItem != null) {
            filterMenuItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateFragmentView(inflater, container, R.layout.fragment_search_nav);

        mView = new SearchFragmentView(this, getNavDoc(), view);

        mView.setAdapter(mAdapter);
        mView.setupViews();

        return mView.getView();
    }

    @Override
    protected void onReloadTriggered() {

    }

    @Override
    public void onDestroyOptionsMenu() {
        clearQueryTextListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A second call does nothing, because searchItem is nulled after the first detach.
     */
    private void clearQueryTextListener() {
        if (searchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(null);
            searchItem = null;
        }
    }

    /**
     * Cancelling first keeps at most one search task; a null or empty token only cancels and
     * leaves the list unchanged.
     */
    protected void performSearch(String token) {
        // Cancel previous action
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }

        if (!Strings.isNullOrEmpty(token)) {
            // Show spinner
            if (mView.getViewHolder().getSpinner() != null) {
                mView.getViewHolder().getSpinner().setVisibility(View.VISIBLE);
            }

            mCurrentTask = new SearchExecutor(getNavDoc().getDataSource()) {
                @Override
                protected void onDone(List<Map<String, Object>> result) {
                    // Result maps are turned into row info and value pairs by a second task, and
                    // the adapter's contents are replaced, not merged.
                    new PreCalculateFields(getNavDoc(), result) {
                        @Override
                        protected void onSuccess(List<Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>>> result) {
                            mAdapter.clear();
                            mAdapter.addAll(result);
                            mAdapter.notifyDataSetChanged();

                            if (mView.getViewHolder().getSpinner() != null) {
                                mView.getViewHolder().getSpinner().setVisibility(View.GONE);
                            }

                            DeviceHelper.hideKeyboard(mView.getView().getContext(), mView.getView());
                        }
                    }.execute();
                }
            };

            mCurrentTask.execute(token);
        }
    }
}
