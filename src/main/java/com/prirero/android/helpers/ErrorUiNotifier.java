/*
 * Shows numbered error messages to the user, either as an ErrorDialog or as a long toast. The
 * plain methods look up text with TrHelper.find and the Bundled variants use findBundled.
 */
package com.prirero.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.dialogs.ErrorDialog;

public final class ErrorUiNotifier {

    private static final TrHelper mTrHelper = TrHelper.getInstance();

    private ErrorUiNotifier() {
    }

    public static void showDialog(int uiErrorCode, String translatedTextKey) {
        // For example, the key text "Login failed", the general.error text "Error" and code 1720
        // give "Login failed (Error 1720).".
        final String textToShow = mTrHelper.find(translatedTextKey) + " (" +
                mTrHelper.find("general.error") + " " + uiErrorCode + ").";

        new ErrorDialog().show(textToShow);
    }

    public static void showDialogBundled(int uiErrorCode, String translatedTextKey) {
        final String textToShow = mTrHelper.findBundled(translatedTextKey) + " (" +
                mTrHelper.findBundled("general.error") + " " + uiErrorCode + ").";

        new ErrorDialog().show(textToShow);
    }

    public static void toast(int uiErrorCode, String translatedTextKey) {
        final Context appContext = PrireRoApplication.getInstance().getApplicationContext();
        // Builds "text (code)", for example "Login failed (1720)", on the calling thread before
        // posting.
        final String textToShow = mTrHelper.find(translatedTextKey) + " (" + uiErrorCode + ")";

        // Posting to the main looper lets callers on background threads show toasts, as
        // ActivationHelper does when its remote load fails.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, textToShow, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void toastBundled(int uiErrorCode, String translatedTextKey) {
        final Context appContext = PrireRoApplication.getInstance().getApplicationContext();
        // Same format as toast, but uses findBundled for the text.
        final String textToShow = mTrHelper.findBundled(translatedTextKey) + " (" + uiErrorCode + ")";

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, textToShow, Toast.LENGTH_LONG).show();
            }
        });
    }

}
