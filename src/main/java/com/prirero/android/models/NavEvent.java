/*
 * Jackson maps an event name and a target onto a NavEvent, and getType parses the stored name into
 * a NavEventType on each call rather than storing the parsed value.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class NavEvent implements Serializable {

    private static final long serialVersionUID = -6640642579511973754L;

    @JsonProperty("event")
    String event;

    @JsonProperty("target")
    String target;

	public String getTarget() {
		return target;
	}

	public NavEventType getType() {
		return NavEventType.fromString(event);
	}

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString(){
        return MoreObjects.toStringHelper(this)
            .add("event",event)
            .add("target",target)
            .toString();
    }
    
    public static enum NavEventType {
    	Scan("scan"),
        Tap("tap"),
        LastPageTap("last_page_tap"),
        PhotoTaken("photo_taken"),
        PhotoEdited("photo_edited"),
        Success("success"),
        Fail("fail"),
        CLOSE("close"),
    	Unknown("");

    	private final String event;

    	private NavEventType(String event) {
    		this.event = event;
    	}

    	/**
    	 * Matches ignoring case, so "TAP" and "tap" both give Tap; null or any unmatched name
    	 * gives Unknown, and an empty string matches Unknown's own empty name.
    	 */
    	public static NavEventType fromString(String str) {
    		if (str != null) {
    			for (NavEventType type: NavEventType.values()) {
    				if (str.equalsIgnoreCase(type.event)) return type;
    			}
    		}
    		return Unknown;
    	}
    }
}
