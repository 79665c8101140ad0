/*
 * Maps scheme strings to a closed set of schemes and their default ports, using -1 where no port
 * applies. Lookups never return null: anything unmatched becomes UNKNOWN.
 */
package com.prirero.android.models.enums;

/**
 * URI schemes the app loads content from, with their default ports; UNKNOWN stands for any other
 * scheme or none.
 */
public enum UriScheme {
    HTTP("http", 80),
    HTTPS("https", 443),
    FILE("file", -1),
    UNKNOWN("", -1);

    private final String mScheme;
    private final int mDefaultPort;

    UriScheme(String scheme, int defaultPort) {
        mScheme = scheme;
        mDefaultPort = defaultPort;
    }

    public int getDefaultPort() {
        return mDefaultPort;
    }

    /**
     * The scheme is matched ignoring case: "HTTPS" gives HTTPS; null or an unlisted scheme gives
     * UNKNOWN.
     */
    public static UriScheme fromSchemeString(String scheme) {
        if (scheme != null) {
            for (UriScheme uriScheme : values()) {
                // UNKNOWN is skipped so an empty scheme can't match it. The input is trimmed, so "
                // https " also gives HTTPS.
                if (uriScheme != UNKNOWN && uriScheme.mScheme.equalsIgnoreCase(scheme.trim())) {
                    return uriScheme;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * The scheme of a whole URI, e.g. "file:///sdcard/a.pdf" gives FILE; a URI without a scheme
     * gives UNKNOWN.
     */
    public static UriScheme fromUriString(String uri) {
        if (uri == null) {
            return UNKNOWN;
        }
        int colon = uri.indexOf(':');
        // Requiring colon > 0 rejects both a missing colon (index -1) and an empty scheme such as
        // ":abc".
        return colon > 0 ? fromSchemeString(uri.substring(0, colon)) : UNKNOWN;
    }
}
