/*
 * Jackson data class for a node's list of blockers. Jackson fills the package-private fields
 * directly through their @JsonProperty names, and the public getters only read them back. Each
 * Blocker holds the texts of one agreement dialog: its title, its message and its two button
 * labels.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A node's answer to an activation that the user must first agree to: one dialog per blocker,
 * e.g. {"blockers": [{"title": "...", "message": "...", "cancel_button_text": "No",
 * "next_button_text": "I agree"}]}.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BlockersInfo {

    /**
     * Getter and setter detection is turned off, so only annotated fields are bound. A response
     * without "blockers" leaves this field null, and getBlockers() then returns null rather than
     * an empty list.
     */
    @JsonProperty("blockers")
    List<Blocker> mBlockers;

    public List<Blocker> getBlockers() {
        return mBlockers;
    }

    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class Blocker {
        @JsonProperty("title")
        String mTitle;

        @JsonProperty("message")
        String mMessage;

        @JsonProperty("cancel_button_text")
        String mCancelButtonText;

        @JsonProperty("next_button_text")
        String mNextButtonText;

        public String getTitle() {
            return mTitle;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getCancelButtonText() {
            return mCancelButtonText;
        }

        public String getNextButtonText() {
            return mNextButtonText;
        }
    }
}
