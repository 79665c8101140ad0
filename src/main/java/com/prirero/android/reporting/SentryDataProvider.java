/*
 * Singleton that holds the context attached to Sentry events. It keeps the current UserName and
 * its description, plus two bounded histories: the newest 100 breadcrumbs and the newest 7 handled
 * exceptions, with older entries evicted. Both histories are numbered from one shared counter, so
 * the numbers show their relative order. Two EventBuilderHelper implementations read this state
 * whenever an event is built. One fills in the user interface and tags; the other adds both
 * histories as text extras.
 */
package com.prirero.android.reporting;

import android.util.Log;

import com.getsentry.raven.event.EventBuilder;
import com.getsentry.raven.event.helper.EventBuilderHelper;
import com.getsentry.raven.event.interfaces.UserInterface;
import com.google.common.collect.EvictingQueue;
import com.prirero.android.helpers.NetworkHelper;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SentryDataProvider {

    /**
     * Day.month hour:minute with no year or seconds, for example "05.03 14:07".
     */
    private static DateTimeFormatter shortFormatter = DateTimeFormat.forPattern("dd.MM HH:mm");


    private static SentryDataProvider instance = new SentryDataProvider();

    /**
     * Starts as the shared none() instance, so isNone stays true until setUsername is called.
     */
    private CrittercismSentry.UserName userName = CrittercismSentry.UserName.none();
    private String userNameDescription = "no user name yet";

    private int maxBreadcrumbsCount = 100;
    private int maxHandledExceptionCount = 7;

    /**
     * Instance fields initialize in declaration order, so the max counts above are already set
     * here. The capacity is fixed at construction, so changing the count fields later does not
     * resize the queues.
     */
    private EvictingQueue<BreadCrumbInfo> breadcrumbs = EvictingQueue.create(maxBreadcrumbsCount);
    private EvictingQueue<HandledExceptionInfo> handledExceptions = EvictingQueue.create(maxHandledExceptionCount);

    /**
     * Shared by both histories and pre-incremented, so numbering starts at 1. For example,
     * breadcrumb 1, exception 2, breadcrumb 3. Numbers keep rising after eviction: after 150
     * breadcrumbs and no exceptions, the list holds 51 to 150.
     */
    private int breadcrumbsCounter = 0;


    private EventBuilderHelper userInfoBuilderHelper = new UserInfoBuilderHelper(this);
    private BreadCrumbsBuilderHelper breadCrumbsBuilderHelper = new BreadCrumbsBuilderHelper(this);


    private SentryDataProvider() {
    }

    public static SentryDataProvider getInstance() {
        return instance;
    }


    public void recordSentryBreadcrumb(String breadCrumbMessage) {
        // Adding to a full EvictingQueue drops its oldest entry instead of failing.
        breadcrumbs.add(new BreadCrumbInfo(breadCrumbMessage, ++breadcrumbsCounter, DateTime.now()));
    }

    public void recordSentryHandledException(Throwable t) {
        handledExceptions.add(new HandledExceptionInfo(t, ++breadcrumbsCounter, DateTime.now()));
    }


    public CrittercismSentry.UserName getUsername() {
        return userName;
    }

    public void setUsername(CrittercismSentry.UserName username) {
        this.userName = username;
    }

    public String getUserNameDescription() {
        return userNameDescription;
    }

    public void setUserNameDescription(String userNameDescription) {
        this.userNameDescription = userNameDescription;
    }


    public EventBuilderHelper getUserInfoBuilderHelper() {
        return userInfoBuilderHelper;
    }

    public BreadCrumbsBuilderHelper getBreadCrumbsBuilderHelper() {
        return breadCrumbsBuilderHelper;
    }


    protected String getBreadCrumbsAsStringTag() {
        StringBuilder breadCrumbsStringBuilder = new StringBuilder();
        // Iterates from oldest to newest and writes one line per breadcrumb: number, short time,
        // message.
        for (BreadCrumbInfo breadcrumbInfo : breadcrumbs) {
            breadCrumbsStringBuilder
                    .append(breadcrumbInfo.sequentialNumber).append(". ")
                    .append("(").append(shortFormatter.print(breadcrumbInfo.dateTime)).append(")  ")
                    .append(breadcrumbInfo.message)
                    .append(System.lineSeparator());
        }
        return breadCrumbsStringBuilder.toString();
    }

    protected String getHandledExceptionsAsStringTag() {
        StringBuilder handledExceptionsStringBuilder = new StringBuilder();
        // Each entry gets its full stack trace followed by a blank line, which keeps multi-line
        // traces apart.
        for (HandledExceptionInfo breadcrumbInfo : handledExceptions) {
            handledExceptionsStringBuilder
                    .append(breadcrumbInfo.sequentialNumber).append(". ")
                    .append("(").append(shortFormatter.print(breadcrumbInfo.dateTime)).append(")  ")
                    .append(Log.getStackTraceString(breadcrumbInfo.error))
                    .append(System.lineSeparator()).append(System.lineSeparator());
        }
        return handledExceptionsStringBuilder.toString();
    }


    public static class BreadCrumbInfo {
        public final int sequentialNumber;
        public final String message;
        public final DateTime dateTime;

        public BreadCrumbInfo(String message, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.message = message;
            this.dateTime = dateTime;
        }
    }

    public static class HandledExceptionInfo {
        public final int sequentialNumber;
        public final Throwable error;
        public final DateTime dateTime;

        public HandledExceptionInfo(Throwable error, int sequentialNumber, DateTime dateTime) {
            this.sequentialNumber = sequentialNumber;
            this.error = error;
            this.dateTime = dateTime;
        }
    }

    private static class UserInfoBuilderHelper implements EventBuilderHelper {
        SentryDataProvider sentryDataProvider;

        private UserInfoBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            String userNameDescription = sentryDataProvider.getUserNameDescription();
            CrittercismSentry.UserName username = sentryDataProvider.getUsername();
            // Raven's UserInterface takes id, username, IP address and email. Here the id is the
            // person id, the username is the description, the IP is read at event time, and the
            // email is empty.
            UserInterface userInterface = new UserInterface(
                    username.getPersonId(),
                    userNameDescription,
                    NetworkHelper.getIpAddress(),
                    "");


            // The event id and activation id are not part of the user interface, so they are sent
            // as tags.
            eventBuilder.withSentryInterface(userInterface)
                    .withTag("eid", username.getEventId())
                    .withTag("activation_uuid", username.getActivationUuid());

            // The release is a fixed string literal, and the locale is the device default at the
            // moment the event is built.
            eventBuilder
                    .withRelease("1.17.3-1")
                    .withTag("platform", "android")
                    .withTag("locale", Locale.getDefault().toString());
        }
    }

    public static class BreadCrumbsBuilderHelper implements EventBuilderHelper {

        final SentryDataProvider sentryDataProvider;

        private BreadCrumbsBuilderHelper(SentryDataProvider sentryDataProvider) {
            this.sentryDataProvider = sentryDataProvider;
        }

        @Override
        public void helpBuildingEvent(EventBuilder eventBuilder) {
            // Both texts are built when each event is built, so they show the histories as they
            // are at that moment.
            eventBuilder
                    .withExtra("bread_crumbs", sentryDataProvider.getBreadCrumbsAsStringTag())
                    .withExtra("handled_exceptions", sentryDataProvider.getHandledExceptionsAsStringTag());
        }

    }
}
