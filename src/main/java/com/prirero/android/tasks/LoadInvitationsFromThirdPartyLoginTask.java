/*
 * Base task for a third-party login made through an activation form post. A successful reply is
 * parsed into a ThirdPartyLoginResponse, the account is stored in the MeDocument in a separate
 * background task, and only then is the subclass's success called with the parsed reply. A
 * non-successful status goes to failed with that status code. A request error shows an
 * activation-assistance dialog once an activity is visible.
 */
package com.prirero.android.tasks;

import android.app.FragmentManager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class LoadInvitationsFromThirdPartyLoginTask extends ActivationFormTask {

    public LoadInvitationsFromThirdPartyLoginTask(String endpoint, Map<String, String> post) {
        super(endpoint, post);
    }

    @Override
    protected void onError(Throwable t) {
        // The dialog is deferred until an activity is visible, because a fragment manager is
        // needed to show it.
        AppHelper.onActivityVisible(new 
            AppHelper.OnAppVisibleCallBack() {
	
	            @Override
	            public void onAppVisible(FragmentManager currentFragmentManager) {
	                ErrorUiNotifier.showDialog(
	                        1601,
	                        "instantiation.activation_assistance");
	
	            }
			});
    }

    @Override
    protected void onSuccess(Response response) {
        // Only a successful status is parsed; any other status goes straight to failed, with no
        // dialog.
        if (response.isSuccessful()) {
            try {
                final ThirdPartyLoginResponse thirdPartyLoginResponse = ObjectMapperFactory
                        .getObjectMapper()
                        .readValue(response.body().byteStream(), ThirdPartyLoginResponse.class);

                // The account is stored under the endpoint and post data the task was built with,
                // so it can be looked up again later. success runs only from the inner task's
                // onSuccess, after the store step.
                new SimpleTask() {
                    @Override
                    protected void doInBackground() throws Exception {
                        try {
                            MeDocument.getMeDocument().storeThirdPartyLoginAccount(
                                    thirdPartyLoginResponse.accountName,
                                    LoadInvitationsFromThirdPartyLoginTask.this.endpoint,
                                    LoadInvitationsFromThirdPartyLoginTask.this.post);
                        } catch (LocalDbTask.LocalDbException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    protected void onSuccess() {
                        LoadInvitationsFromThirdPartyLoginTask.this.success(thirdPartyLoginResponse);
                    }
                }.execute();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            failed(response.code());
        }
    }

    protected abstract void success(ThirdPartyLoginResponse loginResponse);
    protected abstract void failed(int statusCode);

    /**
     * Jackson maps the reply's account_name and invitations keys onto these fields.
     */
    public static class ThirdPartyLoginResponse implements Serializable {
        @JsonProperty("account_name")
        public String accountName;
        @JsonProperty("invitations")
        public List<Invitation> invitations;
    }
}
