/*
 * Static helpers that each build an endpoint for an event's node, send a single request through a
 * new RemoteUrlLoader and return the raw OkHttp Response to the caller. activate, askQuestion and
 * postVote post a map of data, getDocsToReplicate and paxName issue GETs, and eventIconUrl only
 * builds a URL string without sending anything.
 */
package com.prirero.android.api;

import com.prirero.android.dto.NodeInfo;
import com.prirero.android.models.PrireRoEvent;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

public final class PrireRoNode {

    /**
     * The private constructor stops instantiation, so callers use only the static methods.
     */
    private PrireRoNode() { }

    public static final String VERSION = "/api/v1/";

    public static Response activate(NodeInfo nodeInfo, final Map<String, Object> authData) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getActivateOnNodeByFullCodeUrl(nodeInfo.getNodeUrl(), nodeInfo.getEventId()));
        return remoteUrlLoader.post(authData);
    }

    public static Response askQuestion(PrireRoEvent activeEvent, final Map<String, Object> question) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getQuestionsUrl(activeEvent));
        return remoteUrlLoader.post(question);
    }

    public static Response postVote(PrireRoEvent activeEvent, Map<String, Object> voteData) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getVotingUrl(activeEvent));
        return remoteUrlLoader.post(voteData);
    }

    public static Response getDocsToReplicate(PrireRoEvent activeEvent) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(PrireRoApi.getDocsToReplicateUrl(activeEvent));
        return remoteUrlLoader.get();
    }

    public static Response paxName(String nodeUrl, String eid, String pid) throws IOException {
        String endpoint = nodeUrl + "/eid/" + eid + "/pid/" + pid + "/participant-name";
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(endpoint);
        return remoteUrlLoader.get();
    }

    /**
     * Uses the same path pattern as paxName, but only returns the string.
     */
    public static String eventIconUrl(String nodeUrl, String eid) {
        return nodeUrl + "/eid/" + eid + "/event-icon";
    }
}
