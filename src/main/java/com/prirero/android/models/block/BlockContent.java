/*
 * Binds "title" through the annotated setter, while the getter carries no annotation. Block
 * content classes extend this class, so every block's content exposes getTitleText.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The "content" of a block that every block type has: its title. Block types add their own
 * fields in subclasses; any field may stay null when its key is absent.
 */
public class BlockContent implements Serializable {

    private static final long serialVersionUID = -2251350867013471412L;

    private String titleText;

    public String getTitleText() {
        return titleText;
    }

    @JsonProperty("title")
    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }
}
