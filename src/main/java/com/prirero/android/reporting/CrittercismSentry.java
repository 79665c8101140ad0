/*
 * Static front end that sends each reporting call to Crittercism and to Sentry. Breadcrumbs and
 * handled exceptions are stored in the history kept by the SentryDataProvider singleton and are
 * also sent to Crittercism. Handled exceptions and crashes also go to the SentryAndroidReporter
 * taken from the application when this class initializes. User identity is a UserName made of an
 * event id, a person id and an activation id. setUsername clears the description and the
 * Crittercism metadata, so setUserNameDescription has to be called after it to attach a full name.
 */
package com.prirero.android.reporting;

import com.crittercism.app.Crittercism;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.reporting.reporter.SentryAndroidReporter;
import com.prirero.android.utils.PrireRoLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CrittercismSentry {
    protected static final String TAG = CrittercismSentry.class.getSimpleName();

    /**
     * Read once, during class initialization, so the application instance must already exist and
     * have its reporter when this class is first used.
     */
    protected static SentryAndroidReporter sentryAndroidReporter = PrireRoApplication.getInstance().getAndroidReporter();


    public static void leaveBreadcrumb(String breadCrumbText) {
        getSentryDataProvider().recordSentryBreadcrumb(breadCrumbText);
        Crittercism.leaveBreadcrumb(breadCrumbText);
    }



    /**
     * The exception goes to the Sentry reporter first, then into the stored history, then to
     * Crittercism.
     */
    public static void logHandledException(Throwable t) {
        getSentryAndroidReporter().reportHandledException(t);
        getSentryDataProvider().recordSentryHandledException(t);
        Crittercism.logHandledException(t);
    }

    /**
     * Crashes go only to the Sentry reporter; they are neither recorded in the history nor sent to
     * Crittercism.
     */
    public static void reportAppCrash(final Throwable mCrashException) {
        getSentryAndroidReporter().reportAppCrash(mCrashException);
    }

    public static void setUsername(UserName newUserName) {
        // This first breadcrumb is recorded while the previous user is still set; the closing one
        // at the end is recorded after the switch.
        leaveBreadcrumb("logging-in as a new user: " + newUserName);
        getSentryDataProvider().setUsername(newUserName);

        Crittercism.setUsername(newUserName.toCrittercismName());
        // Clears the previous user's description and metadata so that an old full name is not
        // attached to the new user.
        getSentryDataProvider().setUserNameDescription("");
        Crittercism.setMetadata(new JSONObject());

        leaveBreadcrumb("logged-in as a new user: " + newUserName);
    }

    public static void setUserNameDescription(String userFullName) {
        getSentryDataProvider().setUserNameDescription(userFullName);

        JSONObject metaData;
        try {
            metaData = new JSONObject().put("user_full_name", userFullName);
            Crittercism.setMetadata(metaData);
        } catch (JSONException e) {
            final String logMsg = "Unable to set crittercism user name as meta-data";
            PrireRoLog.w(TAG, logMsg);
            leaveBreadcrumb(logMsg);
        }

        leaveBreadcrumb("Set user meta-data for " + getSentryDataProvider().getUsername());
    }


    public static SentryDataProvider getSentryDataProvider() {
        return SentryDataProvider.getInstance();
    }

    private static SentryAndroidReporter getSentryAndroidReporter() {
        return sentryAndroidReporter;
    }


    public static class UserName {

        /**
         * Created on the first call to none(). isNone compares identity with this instance, so a
         * UserName built directly with the same values is not treated as none.
         */
        private static UserName none = null;
        private static final String noPersonSet = "none_yet";
        private static final String noEventSet = "none_yet";
        private static final String noActivationIdSet = "none_yet";

        final String eventId;
        final String personId;
        final String activationUuid;

        public static UserName none() {
            if (none == null) {
                none = new UserName(noEventSet, noPersonSet, noActivationIdSet);
            }
            return none;
        }

        /**
         * The activation code is stored in the person-id slot, and the other two parts get the
         * placeholder.
         */
        public static UserName fromActivationCode(String activationCode) {
            return new UserName(noEventSet, activationCode, noActivationIdSet);
        }

        public static UserName fromEventAndActivationCode(String eventId, String activationCode) {
            return new UserName(eventId, activationCode, noActivationIdSet);
        }

        public UserName(String eventId, String personId, String activationUuid) {
            this.eventId = eventId;
            this.personId = personId;
            this.activationUuid = activationUuid;
        }


        public String getEventId() {
            return eventId;
        }

        public String getPersonId() {
            return personId;
        }

        public String getActivationUuid() {
            return activationUuid;
        }

        public boolean isNone() {
            return this == none;
        }

        public String toCrittercismName() {
            // For example, event "42" and person "abc" with the default activation id give
            // "42-abc-none_yet".
            return eventId + "-" + personId + "-" + activationUuid;
        }

        @Override
        public String toString() {
            return toCrittercismName();
        }


    }
}
