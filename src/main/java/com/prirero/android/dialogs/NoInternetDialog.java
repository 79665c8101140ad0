/*
 * Shows an alert that the device has no internet connection. The title, message and button labels
 * are localized strings fetched from TrHelper by key. There is a cancel button and up to two more
 * buttons that open system settings screens. Each settings button is added only when the package
 * manager finds an activity for its intent, so a tap never launches an unresolvable intent. The
 * fragment is retained across configuration changes, and onDestroyView works with that by clearing
 * the dialog's dismiss message.
 */
package com.prirero.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.utils.PrireRoLog;

public class NoInternetDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes; onDestroyView checks this
        // flag.
        setRetainInstance(true);
        final TrHelper mTrHelper = TrHelper.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(mTrHelper.findBundled("instantiation.internet_connection_missed"))
                .setMessage(mTrHelper.findBundled("instantiation.turn_on_internet_connection"))
                .setNegativeButton(mTrHelper.findBundled("general.cancel"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                PrireRoLog.e("CANCEL", "Clicked");
                            }
                        })
                .setIcon(R.drawable.ic_report_problem_grey600_48dp);


        final Intent wiFiIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK starts the settings screen in its own task rather than on top of this app's
        // back stack.
        wiFiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null result means no activity handles Wi-Fi settings, so the positive button is left
        // out instead of risking an ActivityNotFoundException on tap.
        if (wiFiIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            builder.setPositiveButton(mTrHelper.findBundled("instantiation.turn_on_wifi"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(wiFiIntent);

                        }
                    });
        }

        final Intent networkingIntent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
        networkingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (networkingIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            // Fall back to the phone settings activity
            networkingIntent.setComponent(new ComponentName("com.android.phone", "com.android.phone.Settings"));
        }

        // Checked again because the fallback component may not be installed either; if neither
        // intent resolves, the dialog has no neutral button.
        if (getActivity().getPackageManager().resolveActivity(networkingIntent, 0) != null) {
            builder.setNeutralButton(mTrHelper.findBundled("instantiation.turn_on_networking_internet"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(networkingIntent);
                        }
                    });
        }
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message of a retained dialog keeps the dismiss done while the view
        // is torn down, such as on rotation, from also removing the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
