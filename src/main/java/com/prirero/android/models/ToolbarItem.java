/*
 * Models one toolbar entry of a nav document and, nested inside it, the segments of a segmented
 * control. Jackson binds the annotated fields directly. The type string is kept raw and is mapped
 * to ToolbarItemType only when getItemType is called, so an unknown type never makes parsing fail.
 * The list getters replace a missing list with an empty one stored in the field, so callers can
 * iterate without null checks and later calls return that same list.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a nav document's "toolbar": a button (with a title or an image), a space, or a
 * segmented control made of elements. Title and image are Mustache templates.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class ToolbarItem implements Serializable {
    private static final long serialVersionUID = -6526745640962395226L;

    public enum ToolbarItemType {
        Button("button"),
        ImageButton("image_button"),
        Space("space"),
        SegmentedControl("segmented_control"),
        Unknown("");

        private final String mType;

        ToolbarItemType(String type) {
            mType = type;
        }

        /**
         * Unknown or missing types map to Unknown, which the toolbar leaves out.
         */
        public static ToolbarItemType fromString(String type) {
            for (ToolbarItemType itemType : values()) {
                // The comparison is called on the stored string, so a null type matches nothing
                // and falls through to Unknown, while an empty type matches Unknown itself.
                if (itemType.mType.equals(type)) {
                    return itemType;
                }
            }
            return Unknown;
        }
    }

    @JsonProperty("type")     String mType;
    @JsonProperty("title")    String mTitle;
    @JsonProperty("image")    String mImage;
    @JsonProperty("on")       ArrayList<NavEvent> mEvents;

    /**
     * Width of a space; zero or less makes it flexible.
     */
    @JsonProperty("width")    int mWidth;

    /**
     * Only segmented controls use this; other item types leave it absent, and getElements then
     * returns an empty list.
     */
    @JsonProperty("elements") ArrayList<SegmentedControlElement> mElements;

    public ToolbarItemType getItemType() {
        return ToolbarItemType.fromString(mType);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImage() {
        return mImage;
    }

    public List<NavEvent> getEvents() {
        // The list is created lazily and kept, so adding to the returned list changes this item.
        // An item without "on" has no events.
        if (mEvents == null) {
            mEvents = new ArrayList<NavEvent>();
        }
        return mEvents;
    }

    public int getWidth() {
        return mWidth;
    }

    public List<SegmentedControlElement> getElements() {
        if (mElements == null) {
            mElements = new ArrayList<SegmentedControlElement>();
        }
        return mElements;
    }

    /**
     * One segment of a segmented control: its title template and the events it runs.
     */
    @JsonAutoDetect(
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class SegmentedControlElement implements Serializable {
        private static final long serialVersionUID = 2419318546302722118L;

        @JsonProperty("title") String mTitle;
        @JsonProperty("on")    ArrayList<NavEvent> mEvents;

        public String getTitle() {
            return mTitle;
        }

        public List<NavEvent> getEvents() {
            // This is the same lazy empty list as ToolbarItem.getEvents, so a segment without "on"
            // runs nothing.
            if (mEvents == null) {
                mEvents = new ArrayList<NavEvent>();
            }
            return mEvents;
        }
    }
}
