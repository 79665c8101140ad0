/*
 * Builds the URLs for directory-service and identity-directory-service endpoints by appending
 * fixed paths to a base URL. Each getter resolves its base on every call: it uses the process-wide
 * customDsUrl override when one is set, and a built-in default otherwise. Setting or clearing the
 * override therefore affects every URL built afterwards.
 */
package com.prirero.android.api;

import android.support.annotation.NonNull;

import com.google.common.base.Strings;
import com.prirero.android.models.PrireRoEvent;

public class DirectoryService {

    public static final String DEFAULT_IDS = "https://ids.eventnet.example/api/v1/";
    public static final String DEFAULT_DS = "https://ds.eventnet.example/api/v1/";

    /**
     * Shared mutable override for both bases, where null means the defaults are used. Set it
     * through setCustomDsUrl so that an empty string is stored as null.
     */
    public static String customDsUrl;

    @NonNull
    private static String getAppDirectoryServiceUrl() {
        return !"".isEmpty()
                ? ""
                : DEFAULT_DS;
    }

    @NonNull
    private static String getAppIdentityDirectoryServiceUrl() {
        return !"".isEmpty()
                ? ""
                : DEFAULT_IDS;
    }

    public static String getDirectoryServiceUrl() {
        return customDsUrl == null
                ? getAppDirectoryServiceUrl()
                : customDsUrl;
    }

    /**
     * The same override also replaces the identity base, so with customDsUrl set, both services
     * resolve to one host.
     */
    public static String getIdentityDirectoryServiceUrl() {
        return customDsUrl == null
                ? getAppIdentityDirectoryServiceUrl()
                : customDsUrl;
    }

    public static void setCustomDsUrl(String newCustomDsUrl) {
        DirectoryService.customDsUrl = Strings.emptyToNull(newCustomDsUrl);
    }

    public static String getActivateByShortCodeUrl(String shortcode) {
        return getDirectoryServiceUrl() + "eid/shortcode/" + shortcode;
    }

    public static String getNearestNodeUrl(PrireRoEvent event) {
        return getDirectoryServiceUrl() + "eid/" + event.getEventId();
    }

    public static String getReportActivationErrorOnNodeUrl() {
        return getIdentityDirectoryServiceUrl() + "nodeissue";
    }

    public static String getRequestActivationByEmailUrl() {
        return getIdentityDirectoryServiceUrl() + "requestactivation";
    }

    public static String requestInvitations() {
        return getDirectoryServiceUrl() + "request-invitations";
    }

    public static String fetchInvitations(String token, String branding) {
        return getDirectoryServiceUrl() + "invitations?invitationToken=" + token + "&branding=" + branding;
    }
}
