/*
 * Activates an event on a node from an activation code. It posts the code, app manifest, device
 * language and blockers-agreed flag. Any failed reply becomes a BackEndException holding a UI
 * error code and a message key. On success it either hands blockers to the subclass or builds a
 * ready PrireRoEvent. doInBackground fixes the order: send, read the body once, validate, then
 * branch on the body text. createEventDocument reuses or creates the event in the MeDocument,
 * fills it from the reply, may download a pre-calculated database snapshot under a device lock,
 * and opens the event's local database.
 */
package com.prirero.android.tasks;

import com.couchbase.lite.Misc;
import com.couchbase.lite.util.Log;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoNode;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.dto.BlockersInfo;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.ServiceErrorInfo;
import com.prirero.android.dto.issueInfo;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.StatusHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.reporting.CrittercismSentry;
import com.prirero.android.utils.DbSnapshotUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Subclasses supply onBlockersReceived; the task result is null whenever the node answered with
 * blockers, and a PrireRoEvent otherwise.
 */
public abstract class ActivateByCodeTask extends BackEndTask<NodeInfo, Integer, PrireRoEvent> implements IoUtils.CopyListener {
    protected final static String TAG = ActivateByCodeTask.class.getSimpleName();
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String NODE_RESPONSE_INVALID_CODE = "Invalid code";
    protected static final String NODE_RESPONSE_INCONSISTENT_ACCOUNT = "Inconsistent account state";
    /**
     * One mapper reads all three reply shapes: error info, blockers info and event info.
     */
    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    @Override
    @SuppressWarnings("DefaultCharset")
    protected PrireRoEvent doInBackground(NodeInfo... params) throws IOException {
        // Only the first NodeInfo is used; it supplies the node URL, the activation code and the
        // blockers flag.
        NodeInfo nodeInfo = params[0];
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("code", nodeInfo.getActivationCode());
        post.put("app_manifest", mApp.getAppManifest());
        post.put("language", Locale.getDefault().getLanguage());
        post.put("agreed_blockers", nodeInfo.isBlockersAgreed());
        Response activationResult;
        try {
            // SSLException is a subclass of IOException, so it must be caught first; TLS failures
            // get a no-retry message, while any other I/O failure is reported as a connectivity
            // problem.
            activationResult = PrireRoNode.activate(nodeInfo, post);
        } catch (SSLException ssl) {
            throw new BackEndException(UiErrorsCodes.Node.ActivationInvalidSSLError,
                "instantiation.activation_assistance_noretry", ssl);
        } catch(IOException ioException) {
            throw new BackEndException(UiErrorsCodes.Node.ActivationRequestExpired,
                    "instantiation.activation_connectivity_problem", ioException);
        }
        String responseString = null;
		try {
			// An OkHttp body can be consumed only once, so it is read here into one string shared
			// by validate and the parsers below. Reading before validation keeps the body
			// available for error parsing and reporting when the status failed.
			responseString = activationResult.body().string();
		} catch (IOException ioe) {
			throw new BackEndException(UiErrorsCodes.Node.ActivationDeserializationFailed,
		                "instantiation.activation_assistance", ioe);
		}
        // Returns only when the status is successful; every other status ends in a thrown
        // BackEndException.
        validate(responseString, activationResult, nodeInfo);
        PrireRoEvent activeEvent = null;
        // The branch is picked by a plain substring search on the raw text, not by parsing: any
        // successful body containing "blockers" is read as BlockersInfo and the method returns
        // null.
        if (responseString.contains("blockers")) {
            // A parse failure here is not wrapped, so it leaves as Jackson's own exception and
            // BackEndTask.onError routes it to onWorkflowError, which shows no dialog.
            BlockersInfo blockersInfo = mMapper.readValue(responseString, BlockersInfo.class);
            onBlockersReceived(blockersInfo);

        }
        else {
            EventInfo eventInfo;
            try {
                eventInfo = mMapper.readValue(responseString, EventInfo.class);
            } catch (Exception ex) {
                throw new BackEndException(UiErrorsCodes.Node.ActivationDeserializationFailed, 
                		"instantiation.activation_assistance", ex);
            }
            PrireRoLog.v(TAG, "Activated event info: " + eventInfo);
            // The node URL and activation code stored on the event come from the request, not from
            // the reply.
            activeEvent = createEventDocument(nodeInfo.getNodeUrl(), eventInfo, nodeInfo.getActivationCode());
        }
        return activeEvent;
    }

    /**
     * On a failed status it first reports the failure through notifyInvalidCode and logs it, then
     * picks the UI error: an error_code in a JSON body takes priority, and only when none can be
     * read does the HTTP status decide.
     */
    private void validate(String responseString, Response activationResult, NodeInfo nodeInfo)
            throws BackEndException {
        if (!activationResult.isSuccessful()) {
            final int statusCode = activationResult.code();
            // Reporting happens before mapping, so a failed activation is reported even when its
            // body cannot be parsed.
            notifyInvalidCode(nodeInfo, statusCode, responseString);
            PrireRoLog.e(TAG, "Error at activation on node: "
                + " code: " + nodeInfo.getActivationCode()
                + ", status code: " + statusCode
                + ", status message : " + activationResult.message());
            ServiceErrorInfo errorResponse = null;
            try {
                // A body that is not JSON, or that lacks an error_code, falls through to the
                // status-code switch below.
                errorResponse = mMapper.readValue(responseString, ServiceErrorInfo.class);
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse error response", e);
            }
            if ((errorResponse != null) && errorResponse.isErrorCodePresent()) {
                PrireRoLog.e(TAG, "Error from Node."
                    + " 'error_code' = " + errorResponse.getErrorCode()
                    + ", text = " + errorResponse.getErrorText());
                int errorCode = errorResponse.getErrorCode();
                // Known node codes are translated to app UI codes; UserCanceled and
                // InvalidIdentifier share the invalid-code message. Any other node code is passed
                // through unchanged as the UI error code, with the generic assistance message.
                switch (errorCode) {
                    case UiErrorsCodes.Interpreter.Node.InvalidIdentifier:
                    	throw new BackEndException(UiErrorsCodes.Node.ActivationFailedWithInvalidIdentifier,
                                "instantiation.invalid_activation_code");
                    case UiErrorsCodes.Interpreter.Node.InvalidActCode:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationInvalidActCode,
                                "instantiation.invalid_activation_code");
                    case UiErrorsCodes.Interpreter.Node.InconsistentAccountState:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationFailedWithInconsistentAccountState,
                                "instantiation.activation_assistance_noretry");
                    case UiErrorsCodes.Interpreter.Node.ManifestIncompatibility:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationResponseManifestError,
                                "instantiation.manifest_incompatibility");
                    case UiErrorsCodes.Interpreter.Node.UserCanceled:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationUserCanceledError,
                                "instantiation.invalid_activation_code");
                    default:
                        throw new BackEndException(errorResponse.getErrorCode(),
                                "instantiation.activation_assistance");
                }
            } else {
                // Example: 405 and 412 both mean manifest incompatibility, 401 an invalid
                // identifier and 400 an invalid code; an unlisted status such as 503 becomes an
                // unknown server failure.
                switch (statusCode) {
                    case 400:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationInvalidActCode,
                                "instantiation.invalid_activation_code");
                    case 405:
                    case 412:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationResponseManifestError,
                                "instantiation.manifest_incompatibility");
                    case 401:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationFailedWithInvalidIdentifier,
                                "instantiation.invalid_activation_code");
                    case 500:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationInternalServerError,
                                "instantiation.activation_assistance");
                    case 502:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationServerDown,
                                "instantiation.activation_assistance");
                    case 504:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationTimeOut,
                                "instantiation.activation_assistance");
                    default:
                        throw new BackEndException(UiErrorsCodes.Node.ActivationFailedWithUnknownServerFailure,
                                "instantiation.activation_assistance");
                }
            }
        }
    }

    /**
     * Matches the reply against events already stored in the MeDocument and fills the matched or
     * new event with the reply's keys, manifest and other fields. It then opens its local
     * database, creating it if needed, and attaches it to the event.
     */
    private PrireRoEvent createEventDocument(String nodeUrl, EventInfo eventInfo, String actcode)
        throws IOException {
        MeDocument me = MeDocument.getMeDocument();
        PrireRoServer conn = mApp.getDeviceServer();

        String eventId = eventInfo.getEventId();
        String personId = eventInfo.getPersonId();
        PrireRoEvent eventToActivate = null;
        // Event and person ids are compared ignoring case and the first match wins, so activating
        // the same code again updates the stored object instead of adding a second one.
        for (PrireRoEvent currentEvent : me.getEvents().values()) {
            String eid = currentEvent.getEventId();
            String pid = currentEvent.getPersonId();
            if (eid.equalsIgnoreCase(eventId) && pid.equalsIgnoreCase(personId)) {
                eventToActivate = currentEvent;
                break;
            }
        }
        // Only a new event starts with initial load marked incomplete; a matched event keeps its
        // flag unless a snapshot is downloaded below.
        if (eventToActivate == null) {
            eventToActivate = new PrireRoEvent();
            eventToActivate.setInitialLoadCompleted(false);
        }
        eventToActivate.setAuthKey(eventInfo.getAuthenticationKey());
        eventToActivate.setNodeUrl(nodeUrl);
        eventToActivate.setEventId(eventId);
        eventToActivate.setManifest(eventInfo.getAppManifest());
        eventToActivate.setPersonId(personId);
        eventToActivate.setPrivateKey(eventInfo.getPrivateKey());
        eventToActivate.setKickbacks(eventInfo.getKickbacks());
        eventToActivate.setBeforeStarts(eventInfo.getBeforeStarts());
        eventToActivate.setStartWith(eventInfo.getStartWith());
        eventToActivate.setBootstrapConfig(eventInfo.getBootstrapConfig());
        eventToActivate.setActcode(actcode);
        // The short code is the first three characters of the activation code, e.g. "ABC12345"
        // gives "ABC".
        eventToActivate.setShortcode(actcode.substring(0, 3));
        eventToActivate.setRcouchSyncEnabled(eventInfo.getReplsettings().isRcouchSyncEnabled());
        String activationUuid;
        // A UUID sent by the node is kept as is; otherwise one is generated locally with its
        // dashes stripped.
        if (eventInfo.getActivationUuid() != null) {
            activationUuid = eventInfo.getActivationUuid();
        } else {
            activationUuid = Misc.TDCreateUUID().replace("-", "");
        }
        eventToActivate.setActivationUuid(activationUuid);
        // The name is derived from the filled event, so it is computed only after all setters have
        // run.
        String databaseName = PrireRoApi.getEventLocalDatabaseName(eventToActivate);

        CrittercismSentry.setUsername(eventToActivate.getCrittercismUsername());
        boolean dbSnapshotAvailable = (eventToActivate.getBootstrapConfig() != null)
                && (eventToActivate.getBootstrapConfig().getDbSnapshot() != null);
        if (dbSnapshotAvailable) {
            DeviceHelper.DataLoadingLock lock = DeviceHelper.getLock(mApp.getApplicationContext(), "PreCalculatedDbLoading");
            try {
                // The event is made active only while the snapshot URL template is rendered, then
                // cleared again before the download starts.
                mApp.setActiveEvent(eventToActivate);
                String url = MustacheHelper.execute(
                        CouchTyper.toString(eventToActivate.getBootstrapConfig().getDbSnapshot().get("url")),
                            new RenderValues());
                PrireRoLog.i(TAG, "db snapshot url is: " + url);
                mApp.setActiveEvent(null);
                File dbsDir = mApp.getExternalFilesDir("db");
                // The old local database is removed before the download so the snapshot replaces
                // it; this task is passed as the copy listener, so progress flows to
                // onBytesCopied.
                DbSnapshotUtils.removeOldDb(databaseName);
                DbSnapshotUtils.loadPreCalculatedDb(url, dbsDir, this);
                eventToActivate.setInitialLoadCompleted(false);
            } catch (Exception ex) {
                // Any snapshot failure removes the partly loaded database and is only logged, so
                // activation continues and the database is opened below without the snapshot.
                DbSnapshotUtils.removeOldDb(databaseName);
                PrireRoLog.e(TAG, "Impossible to load pre-calculated db", ex);
            } finally {
                // The lock is released on every path, including failures.
                lock.releaseIfHeld();
            }
        }
        PrireRoDatabase eventDb;
        try {
            eventDb = conn.openDatabase(databaseName, true);
            if (dbSnapshotAvailable) {
                // This runs whenever a snapshot was configured, even if loading it failed and the
                // old database was removed.
                eventDb.replaceUUIDs();
            }
        } catch (DatabaseAccessException e) {
            throw new BackEndException(UiErrorsCodes.Db.CreateEventDbFailed,
                "instantiation.activation_assistance", e);
        }
        eventToActivate.setDeviceDatabase(eventDb);
        return eventToActivate;
    }

    @Override
    public boolean onBytesCopied(int current, int total) {
        // Percentage of bytes copied; current is widened to long before multiplying so large files
        // do not overflow int. Example: 50,000,000 of 200,000,000 bytes gives 5,000,000,000 /
        // 200,000,000 = 25.
        int progressValues = (int) ((100 * (long) current) / total);
        publishProgress(progressValues);
        // Returning true tells the copier to keep going, so the download is never cancelled from
        // here.
        return true;
    }

    /**
     * Sends the node URL, event id, activation code, HTTP status and raw body, plus app and device
     * status, to PrireRoDS. An IOException while building or sending the report is only logged as
     * a warning, so it never replaces the activation error.
     */
    private void notifyInvalidCode(NodeInfo nodeInfo, int responseStatusCode, String responseString) {
        try {
            issueInfo info = new issueInfo();
            info.nodeUrl = nodeInfo.getNodeUrl();
            info.eventId = nodeInfo.getEventId();
            info.activationCode = nodeInfo.getActivationCode();
            info.issue_context = issueInfo.IssueContext.GET_AUTHENTICATION_DATA_FROM_NODE;
            info.nodeResponse = new issueInfo.NodeResponse(responseStatusCode, responseString);
            info.appInfoAndDeviceStatus = StatusHelper.getAppInfoAndDeviceStatus();
            PrireRoDS.notifyInvalidCode(info);
        } catch (IOException ex) {
            PrireRoLog.w(TAG, "Unable to report the invalid activation code to the DS", ex);
        }
    }
    
    /**
     * Called when the node answers with blockers instead of event info.
     *
     * @param blockersInfo
     */
    protected abstract void onBlockersReceived(BlockersInfo blockersInfo);
}
