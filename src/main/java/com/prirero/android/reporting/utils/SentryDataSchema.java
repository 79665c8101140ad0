package com.prirero.android.reporting.utils;

/**
 * <p>
 * Contract defining the data entities (tags, extras) we would like to sent to Sentry server
 * alongside crash reports.
 * These entities should follow Sentry keys naming convention to be shown at their Web UI.
 * </p>
 */

public interface SentryDataSchema {

  /**
   * These string values are the keys stored in Sentry. Renaming one separates new events from
   * older ones filed under the old key.
   */
  interface Tag {

    // some event conditions
    String EVENT = "eid";

    // app platform to separate error data per iOS, Android, WEB, etc.
    String APP_PLATFORM = "platform";

    // some user-related values
    String ACTIVATION_ID = "activation_uuid";
    String LOCALE = "locale";

    interface AppScripts {
      /**
       * Tag set by SentryAppScriptsReporter only when a real script name is passed.
       */
      String JS_SOURCE_NAME = "script";
    }
  }

  interface Extra {

    // breadcrumbs (some interesting events/moments in application's life before crash)
    String BREADCRUMBS = "bread_crumbs";

    // handled errors have occurred until crash (not fatal, but could be interesting)
    String HANDLED_EXCEPTIONS = "handled_exceptions";

    interface AppScripts {
      /**
       * Holds the script params serialized to JSON by RhinoUtils.
       */
      String JS_SCRIPT_PARAMS = "params";
    }
  }
}
