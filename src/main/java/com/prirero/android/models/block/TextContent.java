/*
 * Holds a text block's body, subtitle and title, left and right image URIs, which Jackson fills
 * through the setters from the snake_case keys in their JsonProperty annotations. Fields the JSON
 * omits stay null, and the getters return the stored strings unchanged, leaving any rendering to
 * the caller.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TextContent extends BlockContent {
    private static final long serialVersionUID = -7074093169539544539L;

    private String bodyText;
    private String subtitleText;
    private String titleImageUri;
    private String leftImageUri;
    private String rightImageUri;

    public String getBodyText() {
        return bodyText;
    }

    /**
     * The JSON key is body, not the field name; the other setters follow the same pattern.
     */
    @JsonProperty("body")
    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public String getSubtitleText() {
        return subtitleText;
    }

    @JsonProperty("subtitle")
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public String getTitleImageUri() {
        return titleImageUri;
    }

    @JsonProperty("title_image_uri")
    public void setTitleImageUri(String titleImageUri) {
        this.titleImageUri = titleImageUri;
    }

    public String getLeftImageUri() {
        return leftImageUri;
    }

    @JsonProperty("left_image_uri")
    public void setLeftImageUri(String leftImageUri) {
        this.leftImageUri = leftImageUri;
    }

    public String getRightImageUri() {
        return rightImageUri;
    }

    @JsonProperty("right_image_uri")
    public void setRightImageUri(String rightImageUri) {
        this.rightImageUri = rightImageUri;
    }
}
