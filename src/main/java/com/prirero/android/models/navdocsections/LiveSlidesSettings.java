/*
 * Holds the live slides polling settings read from a nav document. isValid checks both values
 * before they are used, since an absent "url" stays null and an absent "refresh_interval" stays 0.
 */
package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import java.io.Serializable;

/**
 * The "slidesession" section of a nav document: where the live slides state is polled and how
 * often. Only fields are bound, because getter and setter auto-detection is turned off.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class LiveSlidesSettings implements Serializable {
    private static final long serialVersionUID = 5170385245913740337L;

    @JsonProperty("url")
    String mLiveSlidesUrl;

    /**
     * Seconds between two polls.
     */
    @JsonProperty("refresh_interval")
    int mRefreshInterval;

    /**
     * Valid when there is a URL to poll and a positive interval.
     */
    public boolean isValid() {
        // For example, a URL with refresh_interval 0 is invalid, and so is a 30-second interval
        // with an empty URL.
        return !Strings.isNullOrEmpty(mLiveSlidesUrl) && mRefreshInterval > 0;
    }

    public String getLiveSlidesUrl() {
        return mLiveSlidesUrl;
    }

    public int getRefreshInterval() {
        return mRefreshInterval;
    }
}
