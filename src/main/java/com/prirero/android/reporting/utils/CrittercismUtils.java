package com.prirero.android.reporting.utils;

import com.prirero.android.reporting.CrittercismSentry;

public final class CrittercismUtils {

  private CrittercismUtils() {}

  /**
   * Adds to Crittercism session breadcrumb that activity (screen) is opened.
   *
   * @param screenBreadCrumbName  breadcrumb info
   */
  public static void leaveOpenScreenBreadcrumb(String screenBreadCrumbName) {
    // The breadcrumb name is wrapped in fixed text, so "agenda" gives "showing agenda screen" here
    // and "leaving agenda screen" below.
    CrittercismSentry.leaveBreadcrumb("showing " + screenBreadCrumbName + " screen");
  }

  /**
   * Adds to Crittercism session breadcrumb that activity (screen) is closed
   *
   * @param screenBreadCrumbName  breadcrumb info
   */
  public static void leaveCloseScreenBreadcrumb(String screenBreadCrumbName) {
    CrittercismSentry.leaveBreadcrumb("leaving " + screenBreadCrumbName + " screen");
  }
}
