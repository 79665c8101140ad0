/*
 * Fixed user-flow label strings in a non-instantiable class.
 */
package com.prirero.android.prirero.android.metadata;

@SuppressWarnings("PMD.ClassNamingConventions")
public final class UserFlows {

    /**
     * Ends with a space, so appended text is separated by one.
     */
    public static final String DISPLAYING_SCREEN_PREFIX = "displaying screen ";
    public static final String ACTIVATE_NEW_EVENT = "activate new event";
    public static final String DISPLAY_PHOTO_PREVIEW = "display photo preview";

    private UserFlows() {}
}
