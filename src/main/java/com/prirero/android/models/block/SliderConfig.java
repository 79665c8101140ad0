/*
 * Binds a slider block's "auto_sliding_millis" through its annotated setter. The value is boxed,
 * so an absent key stays null and can be told apart from a given interval.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The "config" of a slider block.
 */
public class SliderConfig implements Serializable {

    private static final long serialVersionUID = -5205587718402102113L;

    private Integer autoSlidingMillis;

    /**
     * Milliseconds between two pages when the slider scrolls by itself; null when it doesn't.
     */
    public Integer getAutoSlidingMillis() {
        return autoSlidingMillis;
    }

    @JsonProperty("auto_sliding_millis")
    public void setAutoSlidingMillis(Integer autoSlidingMillis) {
        this.autoSlidingMillis = autoSlidingMillis;
    }
}
