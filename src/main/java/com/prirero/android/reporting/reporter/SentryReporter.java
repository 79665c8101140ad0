/*
 * Base for the Sentry reporters: it creates a Raven client from a DSN and registers the shared
 * user-info and breadcrumb builder helpers, which subclasses apply to the events they build.
 * Reporting is always enabled here.
 */
package com.prirero.android.reporting.reporter;

import com.getsentry.raven.Raven;
import com.getsentry.raven.RavenFactory;
import com.prirero.android.reporting.SentryDataProvider;

public class SentryReporter {

  protected final Raven raven;

  public SentryReporter(String dsn) {
    raven = RavenFactory.ravenInstance(dsn);// DSN means Data Source Name

    SentryDataProvider sentryDataProvider = SentryDataProvider.getInstance();

    raven.addBuilderHelper(sentryDataProvider.getUserInfoBuilderHelper());
    raven.addBuilderHelper(sentryDataProvider.getBreadCrumbsBuilderHelper());
  }

  public boolean isReportingEnabled() {
    return true;
  }
}
