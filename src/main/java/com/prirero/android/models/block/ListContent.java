/*
 * Content of a list block. It adds a title image URI and right-button text, read from the JSON
 * keys "title_image_uri" and "right_button". ListBlockCreator renders the button text onto its
 * right button.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ListContent extends BlockContent {

    private static final long serialVersionUID = 545444096939083601L;
    private String titleImageUri;
    private String rightButtonText;

    public String getTitleImageUri() {
        return titleImageUri;
    }

    @JsonProperty("title_image_uri")
    public void setTitleImageUri(String titleImageUri) {
        this.titleImageUri = titleImageUri;
    }

    public String getRightButtonText() {
        return rightButtonText;
    }

    @JsonProperty("right_button")
    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
    }
}
