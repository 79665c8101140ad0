/*
 * Polls a live slides URL in a background loop and delivers each parsed answer to the subclass on
 * the main thread until the task is cancelled. doInBackground fetches, publishes and sleeps in
 * turn. onProgressUpdate forwards each published value to onNewInfo unless the task was cancelled
 * in the meantime. Callers pass the URL as the first execute argument.
 */
package com.prirero.android.tasks;

import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;

/**
 * Polls the node's live slides URL every refresh interval until cancelled, and hands every answer
 * to onNewInfo on the main thread. The answer tells the page the presenter shows and whether the
 * session is in slides or voting ("polling") mode.
 */
public abstract class LiveSlidesVotingUpdatesTask extends AsyncTask<String, LiveSlidesInfo, Void> {
    private static final String TAG = LiveSlidesVotingUpdatesTask.class.getSimpleName();

    private static final long MILLIS_IN_SECOND = 1000;

    /**
     * Seconds between two requests.
     */
    private final int mRefreshInterval;

    public LiveSlidesVotingUpdatesTask(int refreshInterval) {
        mRefreshInterval = refreshInterval;
    }

    /**
     * A failed request is logged and retried at the next interval. cancel(true) interrupts the
     * wait, which ends the polling.
     */
    @Override
    protected Void doInBackground(String... liveSlidesUrls) throws Exception {
        // Only the first URL is used; any further arguments are ignored.
        String liveSlidesUrl = liveSlidesUrls[0];
        while (!isCancelled()) {
            try {
                // A new loader is built for every request. The parsed answer goes through
                // publishProgress so that onNewInfo runs on the main thread.
                LiveSlidesInfo liveSlidesInfo = new RemoteUrlLoader(liveSlidesUrl).get(LiveSlidesInfo.class);
                publishProgress(liveSlidesInfo);
            } catch (IOException e) {
                PrireRoLog.w(TAG, "Unable to get live slides info from " + liveSlidesUrl, e);
            }
            try {
                // The int seconds times the long constant gives a long millisecond delay, so 5
                // becomes 5000.
                Thread.sleep(mRefreshInterval * MILLIS_IN_SECOND);
            } catch (InterruptedException e) {
                break;
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(LiveSlidesInfo... liveSlidesInfos) {
        // A value published just before cancellation can still arrive here; this check keeps it
        // away from onNewInfo.
        if (!isCancelled()) {
            onNewInfo(liveSlidesInfos[0]);
        }
    }

    public abstract void onNewInfo(LiveSlidesInfo liveSlidesInfo);
}
