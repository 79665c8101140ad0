/*
 * Sends Android exceptions to Sentry through the Raven client from SentryReporter, and only when
 * reporting is enabled. Handled exceptions become hand-built WARNING events, while crashes go
 * through the client's own exception sending.
 */
package com.prirero.android.reporting.reporter;

import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.interfaces.ExceptionInterface;

public class SentryAndroidReporter extends SentryReporter {

  public SentryAndroidReporter(String dsn) {
    super(dsn);
  }

  public void reportHandledException(Throwable t) {
    if (isReportingEnabled()) {
      EventBuilder eventBuilder = new EventBuilder()
          .withSentryInterface(new ExceptionInterface(t))
          .withLevel(Event.Level.WARNING);// TODO WARNING here?

      // Applies the user-info and breadcrumb helpers that the base constructor registered before
      // the event is built.
      raven.runBuilderHelpers(eventBuilder);
      raven.sendEvent(eventBuilder.build());
    }
  }

  public void reportAppCrash(Throwable t) {
    if (isReportingEnabled()) {
      raven.sendException(t);
    }
  }
}
