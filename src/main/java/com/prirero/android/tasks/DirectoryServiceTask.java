/*
 * Checks the directory service for the node nearest to this device and keeps the active event in
 * step with it. doInBackground looks up the nearest node, then calls getNodeManifest to validate
 * that node by posting the app manifest to it and reading back the node's manifest. If the
 * manifest or the node URL differs from the stored event, the event is updated and saved through
 * MeDocument. If validation fails with an IOException, notifyInvalidNode reports the node to the
 * directory service, and nothing is updated.
 */
package com.prirero.android.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDS;
import com.prirero.android.appscripts.context.AsNode;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.EventInfo;
import com.prirero.android.dto.NodeInfo;
import com.prirero.android.dto.issueInfo;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.StatusHelper;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DirectoryServiceTask extends SimpleTask {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = DirectoryServiceTask.class.getSimpleName();

    protected final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    public DirectoryServiceTask() {
    }

    @Override
    protected void doInBackground() throws Exception {

        // Checking the active event first means the task fails with IllegalStateException before
        // any network call when no event is active.
        PrireRoEvent event = mApp.getActiveEvent();
        if (event == null) {
            throw new IllegalStateException("No active event found!");
        }

        LinkedHashMap<String, String> queryParams = new LinkedHashMap<String, String>();
        queryParams.put("localip", NetworkHelper.getIpAddress());

        Response nearestNodeResponse = PrireRoDS.getNearestNode(mApp.getActiveEvent(), queryParams);

        // Only a successful nearest-node response is acted on; any other status ends the task
        // silently, with no update and no report.
        if (nearestNodeResponse.isSuccessful()) {
            final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

            NodeInfo nodeInfo = mapper.readValue(nearestNodeResponse.body().byteStream(),
                    NodeInfo.class);

            try {
                // The node is validated before anything is stored: an IOException from
                // getNodeManifest skips both updates below and sends the invalid-node report
                // instead.
                PrireRoEvent.ApplicationManifest nodeManifest = getNodeManifest(nodeInfo.getNodeUrl(), nodeInfo.getEventId());

                final MeDocument me = MeDocument.getMeDocument();

                // Objects.equal treats two nulls as equal, so a node that returns no manifest
                // causes a save only when the stored event still has one.
                if ( !Objects.equal(nodeManifest, event.getManifest()) ) {
                    PrireRoLog.d(TAG, "Apps' Manifest changed: "
                            + event.getManifest()
                            + " -> "
                            + nodeManifest);
                    event.setManifest(nodeManifest);

                    me.putEvent(event);
                    me.saveMeDocument();
                }

                final String receivedNodeUrl = nodeInfo.getNodeUrl();
                if( receivedNodeUrl.equals(event.getNodeUrl()) ){
                    PrireRoLog.v(TAG, "Nothing to update: new url the same: " + receivedNodeUrl );
                }
                else{
                    // The URL is set on the event before the replication reload and the uuid call,
                    // so both work with an event that already carries the new URL; the MeDocument
                    // save comes last to persist it.
                    event.setNodeUrl(nodeInfo.getNodeUrl());
                    ServiceManager.getInstance().reloadReplicationSettings();
                    // Storing new node document uuid
                    if (nodeManifest != null) {
                        AsNode.setNodeInfo(
                                PrireRoApi.getNodeApiEventUrl(event),
                                nodeManifest.getNodeDbUuid()
                        );
                    }

                    me.putEvent(event);
                    me.saveMeDocument();
                    PrireRoLog.v(TAG, "Event document updated to new cloud instance: "+event.getNodeUrl());
                }

            } catch (IOException e) {
                PrireRoLog.e(TAG, "skipping invalid node", e);
                // notifyInvalidNode can itself throw IOException, and that exception then escapes
                // doInBackground.
                notifyInvalidNode(nodeInfo.getNodeUrl(), nodeInfo.getEventId());
            }
        }
    }

    /**
     * Posts this app's manifest, under app_manifest, to the node's validation URL for the event
     * and returns the manifest held in the node's EventInfo reply. The event's auth key goes in
     * X-Auth-Key only when the event has one.
     */
    protected PrireRoEvent.ApplicationManifest getNodeManifest(String nodeUrl, String eventId) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        if (mApp.getActiveEvent().hasAuthKey()) {
            headers.put("X-Auth-Key", mApp.getActiveEvent().getAuthKey());
        }

        Map<String, Object> params = new HashMap<>();
        params.put("app_manifest", mApp.getAppManifest());

        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(
                PrireRoApi.getValidateNodeWithAppManifestUrl(nodeUrl, eventId),
                headers
        );
        Response nodeResponse = remoteUrlLoader.post(params);
        // Only 404 is turned into an error here. Any other status is parsed as an EventInfo body,
        // and a body Jackson cannot read fails with a JsonProcessingException, which is also an
        // IOException and so reaches the caller's catch.
        if ( nodeResponse.code() == 404) {
            String errorMsg = "Unable to communicate with requested node. Url: "
                    +nodeUrl
                    +", event id: "+eventId;
            throw new IOException(errorMsg);
        }

        String responseBody = nodeResponse.body().string();
        EventInfo nodeManifestContainer = mMapper.readValue(responseBody, EventInfo.class);

        return nodeManifestContainer.getAppManifest();
    }

    /**
     * Sends the directory service an issue tagged GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE,
     * carrying the rejected node URL, the event id and the current app and device status.
     */
    private void notifyInvalidNode(String nodeUrl, String eventId) throws IOException {
        issueInfo issue = new issueInfo();
        issue.nodeUrl = nodeUrl;
        issue.eventId = eventId;
        issue.issue_context = issueInfo.IssueContext.GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE;
        issue.appInfoAndDeviceStatus = StatusHelper.getAppInfoAndDeviceStatus();

        PrireRoDS.notifyInvalidCode(issue);
    }
}
