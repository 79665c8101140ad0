/*
 * Preference key strings, with ChangesFeed and Boot each grouping a FILE_NAME value with related
 * keys.
 */
package com.prirero.android.prirero.android.metadata;

public final class PreferenceKeys {

    private PreferenceKeys() {}

    public static final String CONSOLE_LOGS = "consoleLogs";

    public static final String LOCATION_PERMISSION_REQUESTED = "location_permission_requested";

    public static final String BEACONS_SCANNING = "beacons_scanning";

    public static final String BEACONS_BACKGROUND_SCANNING = "beacons_background_scanning";

    public static final String DS_OVERRIDE_ENABLED = "ds_override";
    public static final String LAST_DS_OVERRIDE_URL = "ds_override_url";

    public static final String CBL_HTTP_SERVER = "cbl_http_server";


    public static final class ChangesFeed {
        public static final String FILE_NAME = "last_seq";

        private ChangesFeed() {
        }
    }
    public static final class Boot {
        public static final String FILE_NAME = "boot";
        public static final String INSTALLATION_ID = "installation_id";
        /**
         * The key is a single letter. Changing any key value here leaves data already saved under
         * the old string unreachable through it.
         */
        public static final String DB_PASSWORD = "s";

        private Boot() {
        }
    }

}
