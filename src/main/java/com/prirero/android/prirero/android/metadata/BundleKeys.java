/*
 * Key strings grouped by screen or feature in nested holder classes under a private-constructor
 * outer class. Callers write paths such as BundleKeys.Fragment.Media.CACHE, but only the string
 * value matters at run time.
 */
package com.prirero.android.prirero.android.metadata;

public final class BundleKeys {

    private BundleKeys() {}

    public static final class Fragment {

        public static final String NAV_DOC = "nav_doc";
        public static final String PREVIOUS_NAV_FRAGMENT_ID = "previous_nav_fragment_id";

        public static final class SessionsList {

            public static final String SESSIONS_DATA = "sessions_data";
            public static final String SEARCH_TEMPLATE = "search_template";
            /**
             * Holds the same string as Filtering.FILTERS_DOC, so both constants address one entry,
             * and a value stored under one is read back under the other.
             */
            public static final String CLEAR_FILTERS_BROADCAST = "doc_of_filters_with_choices";
        }

        public static final class Filtering {
            public static final String FILTERS_DOC = "doc_of_filters_with_choices";
            public static final String NAV_FRAGMENT_ID = "nav_fragment_under_filtering_id";
        }

        public static final class Media {
            /**
             * The stored string is video_url, not media_url, so code that reads the key literally
             * must use that value.
             */
            public static final String MEDIA_URL = "video_url";
            public static final String CACHE = "cache";
            public static final String ON_PLAYER_CLOSED_EVENTS = "on_player_closed_events";
        }

        /**
         * The nine values here are all distinct, so none replaces another when several are stored
         * side by side.
         */
        public static final class ScheduleMeeting {
            public static final String SLOTS = "slots";
            public static final String AVAILABILITY = "availability";
            public static final String DAY = "day";
            public static final String PAGINATION_MAPPING = "pagination_mapping";
            public static final String RENDER_MAPPING = "render_mapping";
            public static final String CURRENT_MEETING_DURATION = "current_meeting_duration";
            public static final String CURRENT_MEETING_TIMESTAMP = "current_meeting_timestamp";
            public static final String TIMEFRAMES = "timeframes";
            public static final String DENSITY_HEIGHT = "density_height";
        }

        public static final class ErrorDialog {
            public static final String ERROR_MESSAGE = "error_message";
        }

        public static final class Loading {
            public static final String LOADING_TITLE = "loading_title";
            public static final String INDETERMINATE = "indeterminate";
        }
    }

    public static final class Broadcast {

        public static final class Beacons {

        }

        public static final class ChangesFeed {
            /**
             * Key pair for one change: the document id and the document itself.
             */
            public static final String DOC_ID = "changed_doc_id";
            public static final String CHANGED_DOC = "changed_doc";
        }
    }

    public static final class App {

        public static final String LAST_NAV_FRAGMENT_URI = "last_nav_fragment_uri";
    }
}
