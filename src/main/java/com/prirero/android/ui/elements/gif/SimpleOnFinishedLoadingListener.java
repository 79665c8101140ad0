/*
 * Collapses the image loader's three ending callbacks (complete, failed and cancelled) into one
 * onLoadingFinished call. onLoadingStarted keeps the base's empty handling, so only the end of a
 * load is reported.
 */
package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener told once a load is over, however it ended. A subclass overriding
 * onLoadingFailed takes over the failure case.
 */
public abstract class SimpleOnFinishedLoadingListener extends SimpleImageLoadingListener {

    public abstract void onLoadingFinished();

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        onLoadingFinished();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onLoadingFinished();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        onLoadingFinished();
    }
}
