/*
 * Block content for image blocks. Jackson fills "image_uri" and "content_description" through the
 * annotated setters, alongside the inherited title, and the getters return them as read, or null
 * when a key is absent.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Image block content: the image's URI and the description read out for it.
 */
public class ImageContent extends BlockContent {

    private static final long serialVersionUID = 3358016129766524934L;

    private String imageUri;
    private String contentDescription;

    public String getImageUri() {
        return imageUri;
    }

    @JsonProperty("image_uri")
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    @JsonProperty("content_description")
    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }
}
