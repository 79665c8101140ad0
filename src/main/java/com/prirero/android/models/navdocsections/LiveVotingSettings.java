/*
 * Holds the live voting settings that Jackson reads from JSON: whether voting is on, whether a
 * navbar button is shown, the nav document opened for vote comments, and a fallback interactive
 * session id.
 */
package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.prirero.android.models.NavDocument;

import java.io.Serializable;

/**
 * Getter and setter detection are off, so only the annotated fields are mapped and the is/get
 * accessors below are not written as extra properties.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class LiveVotingSettings implements Serializable {
    private static final long serialVersionUID = -2497436862680890772L;

    @JsonProperty("enabled")
    boolean mEnabled;

    @JsonProperty("navbar_item")
    boolean mShowVotingButton;

    @JsonProperty("nav")
    NavDocument mVoteCommentNavDoc;

    @JsonProperty("fallback_interactivesessionid")
    String mDefaultSessionId;

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * True only when the fallback id is non-null and non-empty.
     */
    public boolean isDefaultSessionValid() {
        return !Strings.isNullOrEmpty(mDefaultSessionId);
    }

    public boolean isShowVotingButton() {
        return mShowVotingButton;
    }

    public String getDefaultSessionId() {
        return mDefaultSessionId;
    }

    public NavDocument getVoteCommentNavDoc() {
        return mVoteCommentNavDoc;
    }
}
