/*
 * Performs single directory-service requests. Each method builds a RemoteUrlLoader for a URL from
 * DirectoryService, runs one blocking GET or POST, and returns the Response unread. Status checks
 * and closing the body are left to the caller.
 */
package com.prirero.android.api;

import com.prirero.android.dto.issueInfo;
import com.prirero.android.models.PrireRoEvent;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

/**
 * PrireRo Directory Service API calls
 */
public class PrireRoDS {

    private PrireRoDS() {

    }

    public static Response activateByEmail(Map<String, Object> params) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(DirectoryService.getRequestActivationByEmailUrl());
        return remoteUrlLoader.post(params);
    }

    public static Response requestInvitations(Map<String, Object> params) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(DirectoryService.requestInvitations());
        return remoteUrlLoader.post(params);
    }

    public static Response findNode(String eventCode, Map<String, String> queryParams) throws IOException {
        // Uses GET with the event code as the last path segment of the shortcode URL.
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(DirectoryService.getActivateByShortCodeUrl(eventCode));
        return remoteUrlLoader.get(queryParams);
    }

    public static Response getNearestNode(PrireRoEvent activeEvent, Map<String, String> queryParams) throws IOException {
        // The URL embeds the event's id, so a null event throws before any request is made.
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(DirectoryService.getNearestNodeUrl(activeEvent));
        return remoteUrlLoader.get(queryParams);
    }

    public static Response notifyInvalidCode(issueInfo issueInfo) throws IOException {
        RemoteUrlLoader remoteUrlLoader = new RemoteUrlLoader(DirectoryService.getReportActivationErrorOnNodeUrl());
        // The issue object goes through the loader's object overload of post, which serializes it
        // to JSON bytes.
        return remoteUrlLoader.post(issueInfo);
    }
}
