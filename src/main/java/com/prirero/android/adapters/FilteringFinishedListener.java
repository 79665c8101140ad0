/*
 * Callback for reporting how a combined filter and search pass ended, as one of four outcome
 * kinds.
 */
package com.prirero.android.adapters;

public interface FilteringFinishedListener {

    void onFilteringFinished(FilterResult result);

    enum FilterResult {
        ALL_MATCH_FILTERS,
        SOME_ROWS_MATCH,
        NOTHING_MATCH_FILTERS,
        NOTHING_MATCH_SEARCH
    }
}
