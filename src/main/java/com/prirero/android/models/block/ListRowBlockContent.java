/*
 * Content of one list row. It adds subtitle text and a right-side image URI, read from the JSON
 * keys "subtitle" and "right_image_uri". ListRowBlockCreator shows these beside the base title.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ListRowBlockContent extends BlockContent {

    private static final long serialVersionUID = -8042751380221070836L;

    private String subtitleText;
    private String rightImageUri;

    public String getSubtitleText() {
        return subtitleText;
    }

    @JsonProperty("subtitle")
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public String getRightImageUri() {
        return rightImageUri;
    }

    @JsonProperty("right_image_uri")
    public void setRightImageUri(String rightImageUri) {
        this.rightImageUri = rightImageUri;
    }
}
