/*
 * Runs a search by loading a data source with the searched text in its render mapping, then passes
 * the rows, or an empty list on failure, to onDone. execute builds the mapping and starts the load
 * through SourceLoader. The consumer callbacks check the mCancelled flag that cancel sets, so the
 * results of a cancelled search are dropped. This class never clears the flag, so after cancel no
 * later execute call reaches onDone either.
 */
package com.prirero.android.tasks;

import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.utils.PrireRoLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one search against a data source: the searched text is added to the source's render
 * mapping under "token" (so a view's params can use "{{token}}"), the source is loaded and the
 * rows are handed to onDone. A cancelled search never reaches onDone.
 */
public abstract class SearchExecutor {
    protected static final String TAG = SearchExecutor.class.getSimpleName();

    public static final String TOKEN_KEY = "token";

    protected final DataSource mDataSource;
    /**
     * Volatile, so a cancel made on one thread is seen by load callbacks running on another.
     */
    protected volatile boolean mCancelled = false;

    public SearchExecutor(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void execute(final String token) {
        // Each call gets a fresh mapping holding only the token, so every search renders the
        // source with its own text.
        Map<String, Object> searchMapping = new HashMap<String, Object>();
        searchMapping.put(TOKEN_KEY, token);

        SourceLoader.forDataSource(mDataSource, searchMapping, TAG).loadSource(new SourceConsumer() {
            @Override
            public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                if (!mCancelled) {
                    onDone(sourceItems);
                }
            }

            @Override
            protected void onError() {
                // The base error handling runs first, then the warning, then the empty result.
                super.onError();
                PrireRoLog.w(TAG, "Search failed for: " + token);
                // A failed search shows no results rather than keeping the spinner up.
                if (!mCancelled) {
                    onDone(Collections.<Map<String, Object>>emptyList());
                }
            }
        });
    }

    /**
     * The running load is not interrupted; its result is dropped.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    protected abstract void onDone(List<Map<String, Object>> result);
}
