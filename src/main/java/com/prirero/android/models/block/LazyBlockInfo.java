/*
 * Holds what Jackson reads from a block's JSON: the typed content under "content", the action
 * names under "actions" and the raw theme tree under "theme". Field and getter auto-detection are
 * turned off, so the annotated setters are the only way these values get bound. Subclasses add
 * their own annotated setters for extra keys. Creators read this data in initLazyInfo.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.List;

/**
 * Object that holds the data-specific part of the page block.
 * This class is generally used half-way while creating {@link BlockCreator} objects.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class LazyBlockInfo<C extends BlockContent> implements Serializable {

    private static final long serialVersionUID = 5324531624950081221L;

    /**
     * Protected so that subclasses can read the content directly; the list subclass uses its title
     * text to name its source loader.
     */
    protected C content;
    List<String> actions;

    /**
     * Kept as an untyped JsonNode, so any theme shape passes through unchanged for the themer to
     * interpret.
     */
    JsonNode blockTheme;

    public C getContent() {
        return content;
    }

    /**
     * Package-private but annotated; Jackson calls annotated setters whatever their visibility.
     */
    @JsonProperty("content")
    void setContent(C content) {
        this.content = content;
    }

    public List<String> getActions() {
        return actions;
    }

    @JsonProperty("actions")
    void setActions(List<String> actions) {
        this.actions = actions;
    }

    public JsonNode getBlockTheme() {
        return blockTheme;
    }

    @JsonProperty("theme")
    public void setBlockTheme(JsonNode blockTheme) {
        this.blockTheme = blockTheme;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("content", content)
                .add("actions", actions)
                .add("blockTheme", blockTheme)
                .toString();
    }
}
