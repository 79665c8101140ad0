/*
 * Jackson model of a busy-slots answer: a map from person id to that person's BusySlot list, each
 * slot holding start and end seconds, a type string and any unmapped JSON properties. SlotType
 * turns the raw type into one of two values, and the any-setter and any-getter pair keeps extra
 * properties so they survive a read and a later write.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The node's answer to the busy slots request of a meeting schedule: the busy slots of each
 * person, by person id.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class MeetingBusySlots implements Serializable {
    private static final long serialVersionUID = -1733591271460357622L;

    /**
     * Stays null when the JSON has no "busyslots" key; getBusySlots returns it unguarded, so
     * callers must allow for null.
     */
    @JsonProperty("busyslots")
    Map<String, List<BusySlot>> mBusySlots;

    public Map<String, List<BusySlot>> getBusySlots() {
        return mBusySlots;
    }

    public enum SlotType {
        PersonalMeeting("personal_meeting"),
        Busy("busy");

        private final String mType;

        SlotType(String type) {
            mType = type;
        }

        /**
         * Anything but a personal meeting (no type included) is plain busy time.
         */
        public static SlotType fromString(String type) {
            // Calling equals on the constant makes a null type give Busy instead of throwing, e.g.
            // "meeting" and null both map to Busy.
            return PersonalMeeting.mType.equals(type) ? PersonalMeeting : Busy;
        }
    }

    /**
     * A busy period, in seconds since the epoch. Any other property of the slot (e.g. a meeting
     * title) is kept, so screens can render it.
     */
    @JsonAutoDetect(
            getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE,
            setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class BusySlot implements Serializable {
        private static final long serialVersionUID = 6022846411396358874L;

        @JsonProperty("start") int mStart;
        @JsonProperty("end")   int mEnd;
        @JsonProperty("type")  String mType;

        /**
         * Insertion-ordered, so extra properties are written back in the order they were read.
         */
        LinkedHashMap<String, Object> mOtherProperties = new LinkedHashMap<String, Object>();

        public int getStartTime() {
            return mStart;
        }

        /**
         * Length of the slot in seconds.
         */
        public int getDuration() {
            // Plain subtraction, e.g. start 3600 and end 5400 give 1800; an end before the start
            // would give a negative value.
            return mEnd - mStart;
        }

        public SlotType getSlotType() {
            return SlotType.fromString(mType);
        }

        /**
         * Jackson calls this for each JSON property not mapped to a field, so unknown keys are
         * kept rather than rejected; a repeated name keeps its last value.
         */
        @JsonAnySetter
        void setOtherProperty(String name, Object value) {
            mOtherProperties.put(name, value);
        }

        @JsonAnyGetter
        Map<String, Object> getOtherProperties() {
            return mOtherProperties;
        }
    }
}
