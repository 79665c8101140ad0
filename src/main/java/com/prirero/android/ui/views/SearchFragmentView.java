/*
 * Binds the search screen's list. setupViews wires the click handler, hides the spinner, and
 * builds and themes the toolbar, and the fragment later supplies rows through setAdapter. A tapped
 * row's values, laid over the global mappings, go to the fragment's executeEvents.
 */
package com.prirero.android.ui.views;

import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.prirero.android.R;
import com.prirero.android.adapters.ModelAdapter;
import com.prirero.android.fragments.SearchNavFragment;
import com.prirero.android.helpers.Themer;
import com.prirero.android.models.NavDocument;
import com.prirero.android.ui.inflaters.BaseRowInflater;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.Map;

/**
 * Result list of a search screen with a spinner shown while a search runs. Tapping a result runs
 * the nav's tap events with the row's values.
 */
public class SearchFragmentView extends NavFragmentView<SearchNavFragment> {
    protected static final String TAG = SearchFragmentView.class.getSimpleName();

    protected SearchViewHolder mHolder;
    /**
     * Null until setAdapter is called; the click listener reads it, but the list has no rows
     * before then.
     */
    protected ModelAdapter mAdapter;

    public SearchFragmentView(SearchNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);
        mHolder = new SearchViewHolder(view);
    }

    @Override
    public void setupViews() {
        // Image loading keeps going while the list scrolls and pauses only during a fling.
        mHolder.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Pair<? extends BaseRowInflater.BaseRowInfo, Map<String, Object>> item = mAdapter.getItem(position);
                    // Row values are put over the global mappings, so a row key such as "eid" wins
                    // over the global value.
                    getNavFragment().executeEvents(new RenderValues(item.second));
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to process event specs", e);
                }
            }
        });
        mHolder.spinner.setVisibility(View.GONE);

        setupToolBar();
        themeViews();
    }

    @Override
    protected void themeViews() {
        super.themeViews();
        JsonNode navDirectives = getNavThemeDirectives();
        Themer.themeList("list", mHolder.listView, navDirectives, true);
        themeToolBar();
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    public void setAdapter(ModelAdapter adapter) {
        mAdapter = adapter;
        mHolder.listView.setAdapter(mAdapter);
    }

    @Override
    public SearchViewHolder getViewHolder() {
        return mHolder;
    }

    public static class SearchViewHolder extends NavFragmentViewHolder {
        protected final ListView listView;
        protected final View spinner;

        public SearchViewHolder(View view) {
            super(view);
            listView = (ListView) view.findViewById(R.id.list);
            // Uses the same id as NavFragmentViewHolder.loadingSpinner, so both fields hold the
            // same view.
            spinner = view.findViewById(R.id.loading_spinner);
            // Removes the separator lines between rows.
            listView.setDivider(null);
        }

        public View getSpinner() {
            return spinner;
        }
    }
}
