/*
 * Submits a third-party login form and routes the user to the events the login unlocks. sendForm
 * shows a blocking progress dialog before the base class collects the values and runs the task,
 * and both task callbacks post to the main looper to dismiss it. On success a single invitation is
 * installed directly by its activation code, while any other count opens the invitations pager for
 * the returned account. Each route clears the fragment back stack once an activity is visible.
 */
package com.prirero.android.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.tasks.ActivationFormTask;
import com.prirero.android.tasks.LoadInvitationsFromThirdPartyLoginTask;

import java.util.Map;

public class ActivationFormTplFragment extends ActivationFormFragment {

	/**
	 * Created in sendForm and dismissed by whichever task callback fires, so the callbacks depend
	 * on sendForm having shown it first.
	 */
	private ProgressDialog progressDialog;

	protected ActivationFormTask newActivationFormTask(Map<String, String> formValues) {
		return new LoadInvitationsFromThirdPartyLoginTask(endpoint, formValues) {

			@Override
			protected void failed(int errorCode) {
				// Posting to the main looper keeps the dismissal on the UI thread, whatever thread
				// invokes the callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			@Override
			protected void success(final LoadInvitationsFromThirdPartyLoginTask.ThirdPartyLoginResponse thirdPartyLoginResponse) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// A null response only dismisses the dialog. Exactly one invitation
						// installs that event; zero or two or more open the list, so three
						// invitations show the pager for accountName.
						if (thirdPartyLoginResponse != null) {
							if (thirdPartyLoginResponse.invitations.size() == 1)
								installEvent(thirdPartyLoginResponse.invitations.get(0).actcode);
							else
								openEventList(thirdPartyLoginResponse.accountName);
						}

					}
				});
			}
		};
	}

	@Override
    protected void sendForm() {
		// Shown before super.sendForm so the dialog already exists when a task callback dismisses
		// it.
		progressDialog = ProgressDialog.show(getActivity(), "", TrHelper.getInstance().findBundled("general.loading_data"), true);
		super.sendForm();
    }

	public void openEventList(final String newAccountName) {
        AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager currentFragmentManager) {
                FragmentHelper.clearFragmentsBackStack(currentFragmentManager);

                final Fragment eventsFragment = new EventsInvitationsPagerFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("show_invitations", true);
                // The pager is told to show invitations and which account was just added.
                bundle.putString("new_account", newAccountName);
                eventsFragment.setArguments(bundle);

                final FragmentTransaction ft = currentFragmentManager.beginTransaction();

                ft.add(R.id.fullscreen_container, eventsFragment, "events");
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state.
                ft.commitAllowingStateLoss();
            }
        });
    }

	public void installEvent(final String actCode) {
		AppHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
			@Override
			public void onAppVisible(FragmentManager currentFragmentManager) {
				FragmentHelper.clearFragmentsBackStack(currentFragmentManager);

				//cleaning the event...
				PrireRoApplication.getInstance().setActiveEvent(null);

				//start the sync
				SyncFragment.startSyncFragmentWithActCode(actCode, true);
			}
		});

	}

}
