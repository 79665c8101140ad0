/*
 * Asks PrireRoDS for activation codes for an email address. params[0] is the email, and params[1]
 * is a flag choosing the legacy activateByEmail call over requestInvitations. Both calls send the
 * email, device language and app branding. A connection failure, or any unsuccessful reply mapped
 * by validateLegacy, ends in a BackEndException; success returns null.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivateByEmailTask extends BackEndTask<Object, Void, Void> {
    protected final static String TAG = ActivateByEmailTask.class.getSimpleName();
    protected final static PrireRoApplication mApp = PrireRoApplication.getInstance();

    @Override
    protected Void doInBackground(Object... params) throws Exception {
        // Both params are converted with CouchTyper, so the caller must pass at least two values.
        String email = CouchTyper.toString(params[0]);
        Boolean legacyMode = CouchTyper.toBoolean(params[1]);
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("email", email);
        post.put("language", Locale.getDefault().getLanguage());
        post.put("branding", mApp.getAppBranding());
        Response response;
        try {
           if (legacyMode) {
               response = PrireRoDS.activateByEmail(post);
           } else {
               response = PrireRoDS.requestInvitations(post);
           }
        } catch (IOException ioException) {
            throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailRequestExpired,
                    "instantiation.activation_connectivity_problem", ioException);
        }
        // The same check applies to both endpoints.
        validateLegacy(response);
        return null;
    }

    /**
     * Throws on every unsuccessful reply: an error_code in a JSON body takes priority, otherwise
     * the HTTP status picks the UI error. Returns normally only for a successful response.
     */
    private void validateLegacy(Response response) throws BackEndException {
        if ((response == null) || !response.isSuccessful()) {
            PrireRoLog.e(TAG, "Error from DS."
                + " Status code: " + response.code()
                + ", status : " + response.message());
            String responseString = null;
            try {
                // The body is read only on failure. If reading fails, responseString stays null,
                // parsing then fails and is caught, and the status switch decides.
                responseString = response.body().string();
            } catch (IOException e) {
                Log.e(TAG, "Unable to get response string", e);
            }
            ServiceErrorInfo errorResponse = null;
            try {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                errorResponse = mapper.readValue(responseString, ServiceErrorInfo.class);
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse error response", e);
            }
            if ((errorResponse != null) && errorResponse.isErrorCodePresent()) {
                PrireRoLog.e(TAG, "Error from DS."
                    + " 'error_code' = " + errorResponse.getErrorCode()
                    + ", text = " + errorResponse.getErrorText());
                int errorCode = errorResponse.getErrorCode();
                // EmailTokenRequestFailedError keeps its own code with an account message key, and
                // EmailNotFound is translated to RequestActCodesByEmailNotFound. Any other server
                // code passes through unchanged.
                switch (errorCode) {
                    case UiErrorsCodes.AccountError.EmailTokenRequestFailedError:
                        throw new BackEndException(UiErrorsCodes.AccountError.EmailTokenRequestFailedError,
                                "account.email.token_failed");
                    case UiErrorsCodes.Interpreter.Ds.EmailNotFound:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailNotFound,
                                "instantiation.email_not_found");
                    default:
                        throw new BackEndException(errorResponse.getErrorCode(),
                                "instantiation.activation_assistance");
                }
            } else {
                // Example: 400 (incorrect email) and 404 (not found) both show the email-not-found
                // message; an unlisted status such as 503 becomes the unknown server error.
                switch (response.code()) {
                    case 400:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailIncorrectEmail,
                                "instantiation.email_not_found");
                    case 404:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailNotFound,
                                "instantiation.email_not_found");
                    case 500:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailInternalServerError,
                                "instantiation.activation_assistance");
                    case 502:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailServerDown,
                                "instantiation.activation_assistance");
                    case 504:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailTimeOut,
                                "instantiation.activation_assistance");
                    default:
                        throw new BackEndException(UiErrorsCodes.Ds.RequestActCodesByEmailUnknownServerError,
                                "instantiation.activation_assistance");
                }
            }
        }
    }
}
