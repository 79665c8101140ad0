/*
 * Jackson model of one action-bar button: a title and the nav events listed under "on". The events
 * list is created empty on first access when the key was absent. isValid relies on that, so a
 * button without events is reported invalid instead of failing on null.
 */
package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.NavEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a nav document's "navbar_right_items": a button of the action bar and the nav
 * events it runs. Only fields are bound, because getter and setter auto-detection is turned off.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ActionBarButtonData implements Serializable {
    private static final long serialVersionUID = -8106311263874950624L;

    @JsonProperty("title")
    String mTitle;

    @JsonProperty("on")
    ArrayList<NavEvent> mNavEventSpecs;

    /**
     * A button is only shown when it has something to run.
     */
    public boolean isValid() {
        return !getNavEventSpecs().isEmpty();
    }

    public String getTitle() {
        return mTitle;
    }

    public List<NavEvent> getNavEventSpecs() {
        // The empty list is stored, so later calls, and callers that add to it, share one list.
        if (mNavEventSpecs == null) {
            mNavEventSpecs = new ArrayList<NavEvent>();
        }
        return mNavEventSpecs;
    }
}
