/*
 * Plain data holder that is written out as an issue report. The caller fills the public fields,
 * and the mapper writes NodeResponse and AppInfoAndDeviceStatus as nested JSON objects under their
 * field names.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the app reports to the directory service when an activation or a node lookup fails. The
 * shared mapper names the fields in snake case (node_url, activation_code...).
 */
public class issueInfo {

    /**
     * The step that failed.
     */
    public enum IssueContext {
        GET_NODE_UL_FROM_DS_ON_ACTIVATION,
        GET_AUTHENTICATION_DATA_FROM_NODE,
        GET_NEW_NODE_URL_ON_CONNECTIVITY_CHANGE
    }

    public String nodeUrl;

    public String eventId;

    public String activationCode;

    /**
     * Already in snake case, so it is written under this exact name. Jackson writes an enum value
     * as its constant name by default.
     */
    public IssueContext issue_context;

    public NodeResponse nodeResponse;

    /**
     * Named explicitly, so this object appears as "app_manifest" rather than under the name
     * derived from the field.
     */
    @JsonProperty("app_manifest")
    public AppInfoAndDeviceStatus appInfoAndDeviceStatus;

    /**
     * The failed response as received.
     */
    public static class NodeResponse {
        public int statusCode;

        public String body;

        public NodeResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    /**
     * The app version and the device's state when the issue happened.
     */
    public static class AppInfoAndDeviceStatus {
        public String version;

        public String device;

        public String deviceId;

        public String ipAddress;

        public String systemLanguage;

        public String systemLocale;

        public String wifiSsid;

        public String wifiBssid;
    }
}
