/*
 * Jackson model of an empty-list placeholder: three optional texts returned exactly as read,
 * possibly null, plus a list of NavEvent specs. Only the event list getter guards against null.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The "nocontent" / "noresult" section of a nav document: what a list shows when it has no rows.
 * Each text may be left out, in which case the screen shows its translated default.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class NoDataPlaceholder implements Serializable {
    private static final long serialVersionUID = 3902188457212405916L;

    @JsonProperty("title")          String mTitle;
    @JsonProperty("description")    String mDescription;
    @JsonProperty("button_caption") String mButtonCaption;
    /**
     * Declared as ArrayList so Jackson fills that concrete type; null until read from JSON or
     * first accessed.
     */
    @JsonProperty("on")             ArrayList<NavEvent> mNavEventSpecs;

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getButtonCaption() {
        return mButtonCaption;
    }

    /**
     * Never null: no events gives an empty list.
     */
    public List<NavEvent> getNavEventSpecs() {
        // Creates and stores the list lazily, so later calls return the same instance and items a
        // caller adds are kept on this object.
        if (mNavEventSpecs == null) {
            mNavEventSpecs = new ArrayList<NavEvent>();
        }
        return mNavEventSpecs;
    }
}
