/*
 * String constants in a non-instantiable holder: two fully qualified action names, plus AppReload
 * with a category and nested timer and notice values.
 */
package com.prirero.android.prirero.android.metadata;

public final class BroadcastActions {
    private BroadcastActions() {}

    /**
     * A literal static final String is a compile-time constant copied into the classes that read
     * it, so they must be recompiled after a change.
     */
    public static final String THEME_UPDATED_ACTION = "com.prirero.android.services.ChangesFeed.THEME_UPDATED_ACTION";

    public static final String START_BEACON_SERVICE = "com.prirero.android.RequestPermissionsAndStartBeaconServiceReceiver.START_BEACON_SERVICE";

    public static final class AppReload {
        public static final String CATEGORY = "app_reload_category";

        public static final class Timers {
            public static final String ONE_MIN = "1min_timer";
            public static final String THREE_MIN = "3min_timer";
            public static final String FIVE_MIN = "5min_timer";
        }

        public static final class Notice {
            public static final String I18N_UPDATED = "i18n_updated";
            public static final String ACTIVATEDPERSON_UPDATED = "activatedperson_updated";
        }
    }

}
