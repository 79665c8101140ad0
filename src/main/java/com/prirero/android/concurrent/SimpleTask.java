/*
 * Lets AsyncTask run work that takes no parameters and gives no result. The final, typed
 * doInBackground and onSuccess overrides forward to hooks with no arguments, so subclasses never
 * handle the Void values.
 */
package com.prirero.android.concurrent;

/**
 * An {@link AsyncTask} with no parameters, progress or result: subclasses implement
 * doInBackground() and may override onPreExecute, onSuccess() and onError(Throwable).
 */
public abstract class SimpleTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected final Void doInBackground(Void... params) throws Exception {
        doInBackground();
        return null;
    }

    protected abstract void doInBackground() throws Exception;

    @Override
    protected final void onSuccess(Void result) {
        onSuccess();
    }

    protected void onSuccess() {
    }
}
