/*
 * Reports app-script errors to Sentry as ERROR events. The script name is added as a tag and the
 * script parameters as a JSON extra. For Rhino engine errors, the message carries the script stack
 * trace. The one-argument overload passes shared placeholder values that the helper checks
 * recognise by reference, so those fields are left off.
 */
package com.prirero.android.reporting.reporter;

import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.interfaces.ExceptionInterface;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.reporting.utils.SentryDataSchema;

import java.util.Map;

import org.mozilla.javascript.RhinoException;

import ro.isdc.wro.extensions.script.RhinoUtils;

public class SentryAppScriptsReporter extends SentryReporter {

  public SentryAppScriptsReporter(String dsn) {
    super(dsn);
  }

  private static final String unknownJsSourceName = "undetermined_by_java";
  private static final Map<String, ?> unknownJsScriptParams = ImmutableMap.of(unknownJsSourceName, "");

  public void reportAppScriptError(Throwable jsError) {
    reportAppScriptError(jsError, unknownJsSourceName, unknownJsScriptParams);
  }

  public void reportAppScriptError(Throwable jsRelatedError, String jsScriptName, Map<String, ?> scriptParams) {
    EventBuilder eventBuilder = new EventBuilder()
        .withSentryInterface(new ExceptionInterface(jsRelatedError))
        .withLevel(Event.Level.ERROR);

    if (isSourceNameSet(jsScriptName)) {
      eventBuilder.withTag(SentryDataSchema.Tag.AppScripts.JS_SOURCE_NAME, jsScriptName);
    }

    if (isScriptParamsSet(scriptParams)) {
      eventBuilder.withExtra(SentryDataSchema.Extra.AppScripts.JS_SCRIPT_PARAMS, RhinoUtils.toJson(scriptParams));
    }

    // for Rhino JS engine errors we use
    // report not only 'Error throwable' but 'Error throwable with JS stack trace'
    if (jsRelatedError instanceof RhinoException) {// TODO specifying types!
      RhinoException jsError = (RhinoException) jsRelatedError;

      // Built as the Rhino message, then the platform line separator, then the script stack trace,
      // so the Sentry message shows the JS frames beneath the error text.
      String jsErrorWithStackTrace = jsError.getMessage() + System.lineSeparator() + jsError.getScriptStackTrace();

      eventBuilder.withMessage(jsErrorWithStackTrace);
    }

    raven.runBuilderHelpers(eventBuilder);
    raven.sendEvent(eventBuilder.build());
  }

  /* own protected helpers */

  protected boolean isScriptParamsSet(Map<String, ?> scriptParams) {
    // Compares by reference rather than with equals. Only the exact placeholder map from the
    // one-argument overload counts as unset, and any other map is sent, even an equal one.
    return unknownJsScriptParams != scriptParams;
  }

  protected boolean isSourceNameSet(String jsScriptName) {
    // Also a reference comparison: a name equal to the placeholder but held in a different String
    // instance is still tagged.
    return unknownJsSourceName != jsScriptName;
  }
}
