/*
 * Submits a public login form and reports the outcome in dialogs. The task returned by
 * newActivationFormTask defers all UI work until an activity is visible, through
 * AppHelper.onActivityVisible. A failed request, or a response whose status is not successful,
 * shows error dialog 1601 with the activation assistance text. A successful response shows a
 * refresh dialog whose button pops the back stack, returning to the screen the form replaced.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;

import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.tasks.ActivationFormTask;
import com.squareup.okhttp.Response;

import java.util.Map;

public class ActivationFormPublicLoginFragment extends ActivationFormFragment {

	protected ActivationFormTask newActivationFormTask(Map<String, String> formValues) {
		return new ActivationFormTask(endpoint, formValues) {

			@Override
			protected void onError(Throwable error) {
				AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
					@Override
					public void onAppVisible(FragmentManager currentFragmentManager) {
						// Covers failures thrown by the task, before any response exists.
						ErrorUiNotifier.showDialog(1601, "instantiation.activation_assistance");

                    }
                });
			}

			@Override
			protected void onSuccess(final Response response) {
                AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
					@Override
					public void onAppVisible(final FragmentManager currentFragmentManager) {
                        // A response with a status outside the 2xx range is treated like an error
                        // here, even though the request itself completed.
                        if (response.isSuccessful()) {
                            new AlertDialog.Builder(context)
                                    .setTitle(TrHelper.getInstance().findBundled("account.refresh.title"))
                                    .setMessage(TrHelper.getInstance().findBundled("account.refresh.text"))
                                    .setPositiveButton(TrHelper.getInstance().findBundled("account.refresh.button"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
											//  TODO more diligence may be required than this presently:
											    currentFragmentManager.popBackStackImmediate();
                                        }
                                    }).show();
                        } else {
                            ErrorUiNotifier.showDialog(1601, "instantiation.activation_assistance");
                        }
                    }
				});
			}
		};
	}
}
