/*
 * Jackson binds the error body straight into the annotated fields. The code is optional, so
 * callers test isErrorCodePresent() before they call getErrorCode().
 */
package com.prirero.android.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON body of a failed directory service or node call, e.g.
 * {"error_code": 2001, "error_text": "unknown activation code"}.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ServiceErrorInfo {

    /**
     * Boxed, so a body without "error_code" stays null instead of reading as 0.
     */
    @JsonProperty("error_code")
    Integer mErrorCode;

    @JsonProperty("error_text")
    String mErrorText;

    public boolean isErrorCodePresent() {
        return mErrorCode != null;
    }

    /**
     * Only call when isErrorCodePresent() is true.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorText() {
        return mErrorText;
    }
}
