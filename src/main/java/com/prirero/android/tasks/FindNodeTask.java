/*
 * Resolves an activation code into the node and event it belongs to, by asking the directory
 * service. doInBackground sends the code's three-character event prefix and the device's local IP,
 * reads the body as text, lets validate turn any unsuccessful response into a BackEndException,
 * and then parses the body into a NodeInfo. A NodeInfo missing its event id or node URL is
 * rejected. Each failure is thrown as a BackEndException carrying a UI error code and a message
 * key for the user. Rejected lookups are also reported back to the directory service through
 * notifyInvalidCode.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.dto.issueInfo;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.StatusHelper;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FindNodeTask extends BackEndTask<String, Void, NodeInfo> {

    protected static final String TAG = FindNodeTask.class.getSimpleName();

    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    public FindNodeTask() {
    }

    @Override
    protected NodeInfo doInBackground(String... params) throws Exception {
        // The first three characters of the activation code form the event code sent to the
        // directory service; a code shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        String activationCode = params[0];
        String eventCode = activationCode.substring(0, 3);

        Response response;

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("localip", NetworkHelper.getIpAddress());

        try {
            // A network failure on the lookup becomes ShortCodeLookupRequestExpired with the
            // connectivity message key, which is kept apart from the parse failures below.
            response = PrireRoDS.findNode(eventCode, queryParams);
        } catch (IOException e) {
            throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupRequestExpired,
                    "instantiation.activation_connectivity_problem", e);
        }

        String responseString;

        try {
            // The body is read as a string before validation because validate needs the raw text
            // both for the issue report and for parsing a ServiceErrorInfo.
            responseString = response.body().string();
        } catch (IOException e) {
            throw new BackEndException(UiErrorsCodes.Ds.ResponseActivationDeserializationFailed,
                    "instantiation.activation_assistance", e);
        }

        // validate returns only for successful responses and throws for every other status, so the
        // parsing below only sees bodies from successful responses.
        validate(responseString, response, activationCode);

        NodeInfo nodeInfo;

        try {
            nodeInfo = mMapper.readValue(responseString, NodeInfo.class);
        } catch (Exception e) {
            throw new BackEndException(UiErrorsCodes.Ds.ResponseActivationDeserializationFailed,
                    "instantiation.activation_assistance", e);
        }

        String nodeInfoReceivedMsg = "Received Node's info from DS: " + nodeInfo;
        PrireRoLog.v(TAG, nodeInfoReceivedMsg);

        // The breadcrumb and the username are recorded before the field check below, so they are
        // logged even for a reply that is then rejected. The username uses the activation code
        // from the response, before that code is replaced further down.
        CrittercismSentry.leaveBreadcrumb(nodeInfoReceivedMsg);
        CrittercismSentry
                .setUsername(
                        CrittercismSentry.UserName.fromEventAndActivationCode(nodeInfo.getEventId(),
                                nodeInfo.getActivationCode()));

        // A null or empty event id or node URL is treated as invalid data, even though the JSON
        // itself parsed.
        if (Strings.isNullOrEmpty(nodeInfo.getEventId()) ||
                Strings.isNullOrEmpty(nodeInfo.getNodeUrl())) {
            throw new BackEndException(UiErrorsCodes.Ds.ResponseActivationInvalidData,
                    "instantiation.activation_assistance");
        }
        // The full code the user entered replaces whatever code the response carried, so the
        // caller gets back the code it passed in.
        nodeInfo.setActivationCode(activationCode);

        return nodeInfo;
    }

    /**
     * Does nothing for a successful response. Otherwise it logs the failure, reports it, and
     * always throws: first from the DS error_code in the body when one parses, and otherwise from
     * the HTTP status.
     */
    private void validate(String responseString,
                          Response result,
                          String activationCode)
            throws BackEndException {

        if (!result.isSuccessful()) {
            final int statusCode = result.code();

            PrireRoLog.e(TAG,
                    "Error from DS. "
                            + "activationCode: "
                            + activationCode
                            + ", "
                            + "status: "
                            + result.message());

            // The report is sent before the body is parsed, so a rejected code is reported even
            // when the error body cannot be read.
            notifyInvalidCode(activationCode, statusCode, responseString);

            ServiceErrorInfo errorInfo = null;
            try {
                // A body that is not valid ServiceErrorInfo JSON leaves errorInfo null, and
                // control falls through to the status-code mapping.
                errorInfo = mMapper.readValue(responseString, ServiceErrorInfo.class);
            } catch (Exception e) {
                Log.e(TAG,
                        "Unable to parse error response",
                        e);
            }

            if ( (errorInfo != null) && errorInfo.isErrorCodePresent()) {
                PrireRoLog.e(TAG,
                        "Error from DS. "
                                + "'error_code' = "
                                + errorInfo.getErrorCode()
                                + ", "
                                + "text = "
                                + errorInfo.getErrorText());

                // Three known DS error codes map to specific lookup errors. Any other error code
                // is passed through unchanged as the UI error code, with the general assistance
                // message.
                switch (errorInfo.getErrorCode()) {
                    case UiErrorsCodes.Interpreter.Ds.EventCollision:
                        throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupEventCollision,
                                "instantiation.activation_assistance_noretry");
                    case UiErrorsCodes.Interpreter.Ds.NoEvent:
                        throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupNoEvent,
                                "instantiation.invalid_activation_code");
                    case UiErrorsCodes.Interpreter.Ds.EventInactive:
                        throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupEventInactive,
                                "instantiation.activation_assistance_noretry");
                    default:
                        throw new BackEndException(errorInfo.getErrorCode(), "instantiation.activation_assistance");
                }
            }

            // handle DS errors based on results status code
            switch (statusCode) {
                case 404:
                    throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupWrongActivationCode,
                            "instantiation.invalid_activation_code");
                case 504:
                    throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupTimeOut,
                            "instantiation.activation_assistance");

                case 502:
                    throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupServerDown,
                            "instantiation.activation_assistance");

                case 500:
                    throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupInternalServerError,
                            "instantiation.activation_assistance");

                // Any status without a case here, including every 4xx other than 404, becomes
                // ShortCodeLookupUnknownServerFailure.
                default:
                    throw new BackEndException(UiErrorsCodes.Ds.ShortCodeLookupUnknownServerFailure,
                            "instantiation.activation_assistance");
            }
        }
    }

    /**
     * Builds an issue with the directory service URL in nodeUrl, the entered code, the raw status
     * and body, and the app and device status, then posts it. An IOException is only logged, so a
     * failed report never replaces the BackEndException that validate throws next.
     */
    private void notifyInvalidCode(
            String activationCode,
            int responseStatusCode,
            String responseString) {

        try {

            issueInfo issue = new issueInfo();

            issue.nodeUrl = DirectoryService.getDirectoryServiceUrl();
            issue.activationCode = activationCode;
            issue.issue_context = issueInfo.IssueContext.GET_NODE_UL_FROM_DS_ON_ACTIVATION;
            issue.nodeResponse = new issueInfo.NodeResponse(responseStatusCode, responseString);

            issue.appInfoAndDeviceStatus = StatusHelper.getAppInfoAndDeviceStatus();

            PrireRoDS.notifyInvalidCode(issue);
        } catch (IOException e) {
            PrireRoLog.w(TAG,
                    "Unable to report the invalid activation code to the DS",
                    e);
        }
    }

}
