/*
 * Adapts LocalDbTask to a parameterless form. The final overrides forward to the no-argument
 * doInBackground and onSuccess, so subclasses override only those, and onSuccess does nothing
 * unless overridden.
 */
package com.prirero.android.tasks;

/**
 * A {@link LocalDbTask} with no parameters, progress or result: subclasses implement
 * doInBackground() and may override onSuccess(); failures go through the LocalDbTask and
 * BackEndTask error handling.
 */
public abstract class SimpleLocalDbTask extends LocalDbTask<Void, Void, Void> {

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
