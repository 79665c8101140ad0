/*
 * Names the radar events that scripts can subscribe to and maps each event string to its constant.
 * Unrecognised strings resolve to UNDEFINED, which AsRadar rejects.
 */
package com.prirero.android.appscripts.model;

public enum BeaconEvent {
    START("start"),
    STOP("stop"),
    ERROR("error"),
    RANGE("range"),
    UNDEFINED("");

    final String value;

    BeaconEvent(String string) {
        value = string;
    }

    public static BeaconEvent fromEventString(String eventString) {
        for (BeaconEvent event : values()) {
            if (event.getValue().equals(eventString)) {
                return event;
            }
        }
        return UNDEFINED;
    }

    public String getValue() {
        return value;
    }
}
