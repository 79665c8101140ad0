/*
 * Live presentation state parsed from JSON: a mode string, a 1-based slide index and optional
 * voting details. Jackson binds the annotated fields directly, with getter and setter detection
 * turned off. The public getters translate the raw values into a LiveMode and a 0-based page.
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.NavDocument;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LiveSlidesInfo {
    private static final int MIN_PAGE_WS_NUMBER = 1;
    private static final int WS_PAGE_OFFSET = 1;

    public static enum LiveMode {
        SLIDES("slide"), Voting("polling"), UNDEFINED("");

        private LiveMode(String modeString) {
            this.stringValue = modeString;
        }

        final String stringValue;

        /**
         * Trims the input and compares it case-sensitively with each mode's wire string. Null or
         * an unmatched string gives UNDEFINED, as does a blank one, which trims to UNDEFINED's
         * empty string.
         */
        static public LiveMode fromString(String modeString) {
            if (modeString != null) {
                for (LiveMode mode : LiveMode.values()) {
                    if (modeString.trim().equals(mode.stringValue)) {
                        return mode;
                    }
                }
                return UNDEFINED;
            } else {
                return UNDEFINED;
            }
        }
    }

    /**
     * Uses the same field-only binding as the outer class, reading question_id and
     * interactivesession_doc.
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class LiveVoteInfo {
        @JsonProperty("question_id")
        String mVoteQuestionId;
        @JsonProperty("interactivesession_doc")
        NavDocument mVoteNavDoc;

        public String getVoteQuestionId() {
            return mVoteQuestionId;
        }

        public NavDocument getVoteNavDoc() {
            return mVoteNavDoc;
        }
    }

    @JsonProperty("polling")
    LiveVoteInfo mVotingInfo;
    @JsonProperty("mode")
    String       mMode;

    @JsonProperty("slideindex")
    Integer      mPageToDisplay;

    public LiveMode getMode() {
        return LiveMode.fromString(mMode);
    }

    /**
     * @return index of page to display to user (converted to phone web scroll
     *         scale)
     */
    public Integer getPageToDisplay() {
        // Example: slideindex 3 gives 2 and 1 gives 0, while a missing value, 0 or any negative
        // gives null.
        return mPageToDisplay == null || mPageToDisplay < MIN_PAGE_WS_NUMBER ? null : mPageToDisplay - WS_PAGE_OFFSET;
    }

    public LiveVoteInfo getVotingInfo() {
        return mVotingInfo;
    }
}
