/*
 * Platform name and tag strings held in a non-instantiable class. The tags are plain literals, so
 * two tags with the same value could not be told apart.
 */
package com.prirero.android.prirero.android.metadata;

public final class Constants {

    private Constants() {}

    public static final String PLATFORM_ANDROID = "android";

    // fragment tags
    public static final String LOGIN_FRAGMENT_TAG = "login";
    public static final String HOME_FRAGMENT_TAG = "home";
    public static final String EVENTS_FRAGMENT_TAG = "events";
    public static final String SPOTMAN_FRAGMENT_TAG = "spotman";
    public static final String LOADING_FRAGMENT_TAG = "loading_fragment";
    public static final String SYNC_FRAGMENT_TAG = "sync";

    public static final String NO_INTERNET_DIALOG_TAG = "no_internet_dialog";


    final public class Tag {
        private Tag() {}
    }
}
