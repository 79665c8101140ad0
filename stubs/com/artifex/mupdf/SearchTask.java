package com.artifex.mupdf;

import android.content.Context;
import android.graphics.RectF;
import android.widget.Toast;

import com.prirero.android.R;

/**
 * Stand-in for MuPDF's text search (not served): looks for the text page by page in the given
 * direction, in the background, and hands the first page with hits to onTextFound. When no page
 * has the text, a toast says so.
 */
public abstract class SearchTask {
    private final Context mContext;
    private final MuPDFCore mCore;
    private AsyncTask<Void, Void, SearchTaskResult> mSearchTask;

    public SearchTask(Context context, MuPDFCore core) {
        mContext = context;
        mCore = core;
    }

    protected abstract void onTextFound(SearchTaskResult result);

    public void stop() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    /**
     * Starts on the displayed page for a new search (searchPage -1), else on the page after (or
     * before, for direction -1) the last result's page.
     */
    public void go(final String text, final int direction, int displayPage, int searchPage) {
        if (mCore == null) {
            return;
        }
        stop();

        final int startIndex = searchPage == -1 ? displayPage : searchPage + direction;
        final boolean continuing = searchPage != -1;

        mSearchTask = new AsyncTask<Void, Void, SearchTaskResult>() {
            @Override
            protected SearchTaskResult doInBackground(Void... params) {
                int index = startIndex;
                while (0 <= index && index < mCore.countPages() && !isCancelled()) {
                    RectF[] searchHits = mCore.searchPage(index, text);
                    if (searchHits != null && searchHits.length > 0) {
                        return new SearchTaskResult(text, index, searchHits);
                    }
                    index += direction;
                }
                return null;
            }

            @Override
            protected void onPostExecute(SearchTaskResult result) {
                if (result != null) {
                    onTextFound(result);
                } else {
                    // A fruitless search is reported only by a toast and no progress is shown
                    // while it runs, unlike MuPDF's own search task, which shows a progress dialog
                    // and an alert.
                    Toast.makeText(mContext, continuing ? R.string.pdf_no_further_occurrences
                            : R.string.pdf_text_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        };
        mSearchTask.execute();
    }
}
