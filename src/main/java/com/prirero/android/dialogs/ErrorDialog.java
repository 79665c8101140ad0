/*
 * Error dialog fragment that can be shown from any thread. show(message) stores the text in the
 * arguments, moves to the main thread, waits until an activity is visible, and then adds the
 * fragment to that activity's fragment manager. onCreateDialog later reads the text back from the
 * arguments. Because the message lives in the arguments rather than in a field, a fragment rebuilt
 * by the framework can still show it.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.prirero.android.R;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.TrHelper;

/**
 * Shows an error message with an OK button over whatever screen is visible. show(message) may be
 * called from any thread; when the app is in the background the dialog appears once an activity
 * starts.
 */
public class ErrorDialog extends DialogFragment {

    private static final String TAG = ErrorDialog.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";

    public void show(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        setArguments(arguments);

        // Fragment transactions must run on the main thread, and show() may be called from a
        // worker thread, so the whole add is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
                    @Override
                    public void onAppVisible(FragmentManager fm) {
                        // The state may already be saved when the app is going away; the dialog is
                        // then dropped rather than crashing the app.
                        fm.beginTransaction().add(ErrorDialog.this, TAG).commitAllowingStateLoss();
                    }
                });
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TrHelper trHelper = TrHelper.getInstance();

        // The title and button texts come from the bundled translations. The OK button has no
        // listener, so tapping it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(trHelper.findBundled("general.error"))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(trHelper.findBundled("general.ok"), null)
                .setIcon(R.drawable.ic_report_problem_grey600_48dp)
                .create();
    }
}
