/*
 * Turns a completed image load without a bitmap into a failure. The final onLoadingComplete routes
 * a null bitmap to onLoadingFailed with a DECODING_ERROR reason and no cause, and every other load
 * to onProperLoadingComplete. Subclasses must implement both.
 */
package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener for which a load that ends without a bitmap is a failure: it reaches
 * onLoadingFailed, and only loads with a bitmap reach onProperLoadingComplete.
 */
public abstract class NoBitmapFailingLoadingListener extends SimpleImageLoadingListener {

    @Override
    public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage == null) {
            onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.DECODING_ERROR, null));
        } else {
            onProperLoadingComplete(imageUri, view, loadedImage);
        }
    }

    /**
     * Redeclared abstract so subclasses cannot keep the base's empty failure handling.
     */
    @Override
    public abstract void onLoadingFailed(String imageUri, View view, FailReason failReason);

    public abstract void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage);
}
