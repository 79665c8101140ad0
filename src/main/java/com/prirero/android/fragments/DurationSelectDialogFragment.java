/*
 * Abstract dialog that lists duration suggestions from an adapter and passes the tapped item's
 * "duration" and "title" values to the subclass's onDurationSelected. The adapter must be set
 * through setDurationsAdapter before the dialog is created.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;

import java.util.Map;

public abstract class DurationSelectDialogFragment extends DialogFragment
{
    protected static final String TAG = DurationSelectDialogFragment.class.getSimpleName();
    protected static final TrHelper mTrHelper = TrHelper.getInstance();
    protected ArrayAdapter<NewMeetingNavFragment.SuggestionItem> durationsAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A retained instance keeps this fragment, and so the adapter field, across configuration
        // changes, so the rebuilt dialog still has its list.
        this.setRetainInstance(true);

        builder
            .setTitle(mTrHelper.find("newmeeting_nav.select_duration"))
            .setCancelable(true)
            .setAdapter(durationsAdapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null item skips the callback, but the dialog is still dismissed.
                    NewMeetingNavFragment.SuggestionItem tmpItem = durationsAdapter.getItem(which);
                    if (tmpItem != null) {
                        Map<String, Object> itemMap = tmpItem.getValues();
                        // CouchTyper converts the raw map values to an int and a String before
                        // they reach the callback.
                        onDurationSelected(CouchTyper.toInt(itemMap.get("duration")), CouchTyper.toString(itemMap.get("title")));
                    }
                    dismiss();
                }

            });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Must be called before onCreateDialog, because the builder takes the adapter when the dialog
     * is built.
     */
    public void setDurationsAdapter(ArrayAdapter<NewMeetingNavFragment.SuggestionItem> adapter) {
        this.durationsAdapter = adapter;
    }

    protected abstract void onDurationSelected(int durationMinutes, String defaultText);

}
