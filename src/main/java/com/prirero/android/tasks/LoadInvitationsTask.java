/*
 * Fetches the invitation list for one account in the background and keeps that account's expired
 * flag in the cached me document in step with the server's answer. A connection failure calls the
 * abstract noInternet hook, and a 401 reply calls accountExpired; subclasses implement both, and
 * the task then ends with an InvitationException. Any other unsuccessful reply shows error dialog
 * 1701 and also ends with that exception. A successful reply clears any earlier expired mark and
 * is parsed into InvitationResponse, whose list becomes the task result.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.MeDocument;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import java.io.Serializable;
import java.net.ConnectException;
import java.util.List;

public abstract class LoadInvitationsTask extends AsyncTask<Object, Void, List<Invitation>> {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    /**
     * Holds the last parsed reply so subclasses can read it after doInBackground; it stays null
     * until a successful parse.
     */
    protected InvitationResponse invitationResponse;
    private String email;
    private String token;

    public LoadInvitationsTask(String email, String token) {
        this.email = email;
        this.token = token;
    }

    @Override
    protected List<Invitation> doInBackground(Object... params) throws Exception {


        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(
                DirectoryService.fetchInvitations(token, mApp.getAppBranding()));

        Response response;
        try {
            response = remoteUrlLoader.get();
        } catch (ConnectException e) {
            noInternet();
            throw new InvitationException("no connection");
        }

        // A 401 marks the account for this email as expired and saves the me document before the
        // hook runs, so the flag is stored before any hook code executes.
        if (response.code() == 401){
            MeDocument.getCachedMeDocument().getAccounts().get(email).expired = true;
            MeDocument.getCachedMeDocument().saveMeDocument();
            accountExpired();
            throw new InvitationException("Account is expired");
        } else if(!response.isSuccessful()) {
            ErrorUiNotifier.showDialogBundled(1701, "account.email.invitations_failed");
            throw new InvitationException("Unable to fetch invitations");
        }

        // Reaching here means the reply passed isSuccessful, so a stale expired mark is reset; the
        // save happens only when the flag was actually set.
        if (MeDocument.getCachedMeDocument().getAccounts().get(email).expired){
            MeDocument.getCachedMeDocument().getAccounts().get(email).expired = false;
            MeDocument.getCachedMeDocument().saveMeDocument();
        }

        invitationResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), InvitationResponse.class);
        // Null is returned both when the body parses to null and when it has no invitations field.
        return (invitationResponse == null || invitationResponse.invitations == null) ? null : invitationResponse.invitations;
    }

    public abstract void noInternet();

    public abstract void accountExpired();

    /**
     * This is an inner, non-static class, so it can only be created with an enclosing task
     * instance. It keeps its own message because the super constructor is not given one.
     */
    public class InvitationException extends Exception {
        private String message;

        public InvitationException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    // Class used to parse JSON
    public static class InvitationResponse implements Serializable {

        @JsonProperty("invitations")
        public List<Invitation> invitations;

    }
}
