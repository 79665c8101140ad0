/*
 * Builds an AlertDialog from a title, a message, and either up to three configured buttons or one
 * button that only dismisses. Callers set these fields through the setters before the dialog is
 * created. The fragment retains its instance, so the values survive configuration changes. A click
 * on a configured button calls an overridable per-button hook, then triggers the button's attached
 * pending function or renders its target into a URI and executes the parsed function. The dialog
 * is dismissed after every click.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.appscripts.AsPendingFunction;
import com.prirero.android.functions.PrireRoFunction;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

public class AlertDialogFragment extends DialogFragment {
    protected static final String TAG = AlertDialogFragment.class.getSimpleName();

    protected String mTitle;
    protected String mMessage;
    protected String mSingleButtonText;
    protected List<Map<String, Object>> mButtons;
    protected boolean mBeforeStart;
    protected RenderValues mMappings = new RenderValues();
    private Fragment parentNavFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are filled by setters, not fragment arguments, so the instance must be
        // retained or they would be lost when the activity is recreated.
        setRetainInstance(true);
        ButtonClickListener listener = new ButtonClickListener();
        // Button titles are rendered against this fresh, empty RenderValues, while click targets
        // are rendered against mMappings.
        RenderValues rv = new RenderValues();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!Strings.isNullOrEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }

        if (!Strings.isNullOrEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }

        // A button list takes precedence over the single-button text. Entries map by index: 0 is
        // negative, 1 is positive and 2 is neutral, and any entries past the third are ignored.
        // For example, a two-entry list yields a negative and a positive button.
        if (mButtons != null) {
            try {
                if (mButtons.size() > 0) {
                    builder.setNegativeButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(0).get("title")), rv), listener);
                }

                if (mButtons.size() > 1) {
                    builder.setPositiveButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(1).get("title")), rv), listener);
                }

                if (mButtons.size() > 2) {
                    builder.setNeutralButton(MustacheHelper.execute(CouchTyper.toString(mButtons.get(2).get("title")), rv), listener);
                }
            } catch (Exception e) {
                // If rendering one title fails, the buttons added before it stay on the dialog and
                // the later ones are skipped.
                PrireRoLog.e(TAG, "Unable to add buttons to dialog", e);
            }
        } else if (mSingleButtonText != null) {
            // The single button only dismisses the dialog, and it runs none of the click hooks.
            builder.setPositiveButton(mSingleButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message while the instance is retained keeps view teardown during a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    protected void onNegativeButtonClick(DialogInterface dialog) {
    }

    protected void onPositiveButtonClick(DialogInterface dialog) {
    }

    protected void onNeutralButtonClick(DialogInterface dialog) {
    }

    public void setButtons(List<Map<String, Object>> buttons) {
        mButtons = buttons;
    }

    /**
     * In before-start mode the dialog cannot be cancelled, so the user must pick a button. The
     * flag is also passed to URI parsing when a button is clicked.
     */
    public void setBeforeStart(boolean beforeStart) {
        mBeforeStart = beforeStart;
        if (beforeStart)
            setCancelable(false);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setSingleButton(String text) {
        mSingleButtonText = text;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setParentNavFragment(Fragment parentNavFragment) {
        this.parentNavFragment = parentNavFragment;
    }

    public Fragment getParentNavFragment() {
        return parentNavFragment;
    }

    /**
     * Maps the clicked button constant back to its index in mButtons, which follows the order used
     * in onCreateDialog. The hook runs before the button's action.
     */
    class ButtonClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Map<String, Object> button = null;

            // Button order in mButtons: negative, positive, neutral
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    onNeutralButtonClick(dialog);
                    button = mButtons.get(2);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onNegativeButtonClick(dialog);
                    button = mButtons.get(0);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    onPositiveButtonClick(dialog);
                    button = mButtons.get(1);
                    break;
            }

            if (button != null) {
                try {
                    // An attached pending function takes precedence over the target URI. A value
                    // of another type fails the cast and is logged by the catch below.
                    AsPendingFunction callBackFunction = (AsPendingFunction)button.get("appscript_action");

                    if (callBackFunction != null) {
                        callBackFunction.trigger();
                    } else {
                        String uri = MustacheHelper.execute(CouchTyper.toString(button.get("target")), mMappings);
                        PrireRoFunction function = PrireRoUri.parse(uri, mBeforeStart).getFunction();

                        // The function runs against the parent nav fragment when one was set, and
                        // otherwise against this dialog.
                        function.execute(parentNavFragment != null ? parentNavFragment : AlertDialogFragment.this,
                                getActivity());

                        // Announces locally that a before-start function without UI has run.
                        if (function.isBeforeStartFunctionWithoutUi()) {
                            Intent intent = new Intent("before_start_executed");
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    PrireRoLog.e(TAG, "Unable to execute button template!", e);
                }
            }

            // Runs even when the action failed or no button entry matched.
            dialog.dismiss();
        }
    }

}
