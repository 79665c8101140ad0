/*
 * Fixed document id strings plus two lookups on the application's active event.
 */
package com.prirero.android.prirero.android.metadata;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

@SuppressWarnings("PMD.UnnecessaryFullyQualifiedName")
public final class DocsId {

    private DocsId() {}

    public static final String CONFIG = "config";

    public static final String LOCALIZATION = "i18n";

    public static final String APP_SCRIPTS = "appscripts";

    public static final String BLOCKS_HOME = "nav_home";

    public static final String ENUM_HOME = "nav_home1";

    public static final String SPOTMAN = "nav_spotman";

    public static final String SETTINGS = "settings";

    public static final String REPL_SETTINGS = "replsettings";

    public static final String ACTIVATED_PERSON_EXTENSION = "activatedperson_extensions";

    public static final String THEME = "theme";

    /**
     * The db ending has a trailing s that the doc ending lacks, so swapping them gives a different
     * suffix.
     */
    public static final String FILTER_DB_ENDING = "-filters";

    public static final String FILTER_DOC_ENDING = "-filter";

    /**
     * Returns null when there is no active event, so callers must handle null.
     */
    public static String getEvent() {
        PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
        return prireRoEvent != null ? prireRoEvent.getEventId() : null;
    }

    /**
     * Re-reads the active event on each call, so pairing this with getEvent may mix two events if
     * the active event changes between the calls.
     */
    public static String getPerson() {
        PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
        return prireRoEvent != null ? prireRoEvent.getPersonId() : null;
    }

}
