/*
 * Shows an image in an ImageView by sending GIF URLs to GifImageLoader and all other URLs to the
 * shared Universal Image Loader instance. Either way, the caller's optional PrireRoLoadingListener
 * gets one completion shape: a Bitmap for static images or a GifAnimationDrawable for GIFs, with
 * the other argument null. Exceptions thrown inside those callbacks are caught and logged under
 * TAG instead of reaching the loaders. isUrlLoaded and cancelDisplayTask consult both loaders,
 * because a view may be bound to either one.
 */
package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.helpers.StringUtils;
import com.prirero.android.utils.PrireRoLog;

public final class Imager {

    protected static final ImageLoader imageLoader = ImageLoader.getInstance();
    protected static final String TAG = Imager.class.getSimpleName();

    private Imager() {
    }

    public static boolean isUrlLoaded(ImageView imageView, String url) {
        final String oldUrl;

        if (Strings.isNullOrEmpty(url)) {
            return false;
        } else {
            oldUrl = getLoadingUrl(imageView);
        }
        return url.equalsIgnoreCase(oldUrl);
    }

    /**
     * The static loader's URI wins; the GIF loader's URI is used only when the static one is null
     * or empty.
     */
    private static String getLoadingUrl(ImageView imageView) {
        String loadingStaticImageUrl = imageLoader.getLoadingUriForView(imageView);
        String loadingGifImageUrl = GifImageLoader.getLoadingUriForView(imageView);
        return Strings.isNullOrEmpty(loadingStaticImageUrl) ? loadingGifImageUrl : loadingStaticImageUrl;
    }

    /**
     * Both loaders are cancelled because the caller need not know which one received the view.
     */
    public static void cancelDisplayTask(ImageView iconView) {
        imageLoader.cancelDisplayTask(iconView);
        GifImageLoader.cancelDisplayTask(iconView);
    }

    public static void displayImage(String iconUrl, ImageView imageView) {
        displayImage(iconUrl, imageView, null);
    }


    /**
     * A null prireRoListener still loads and shows the image; it only suppresses the callbacks.
     */
    public static void displayImage(final String iconUrl,
            final ImageView iconView, final PrireRoLoadingListener prireRoListener) {

        final boolean isImageStatic = isImageStatic(iconUrl);
        if (isImageStatic) {
            imageLoader.displayImage(iconUrl, iconView, new NoBitmapFailingLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, View imageView, FailReason reason) {
                    if (prireRoListener != null) {
                        prireRoListener.handleLoadingFailed(imageUri, (ImageView) imageView);
                    }
                }

                @Override
                public void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (prireRoListener != null) {
                        // The captured iconView is passed, not the callback's view, and the Bitmap
                        // goes with a null GIF drawable.
                        prireRoListener.handleLoadingComplete(imageUri, iconView, loadedImage, null);
                    }
                }
            });
        } else {
            GifImageLoader.displayImage(iconUrl, iconView, new GifImageLoader.GifLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, ImageView view) {
                    if (prireRoListener != null) {
                        prireRoListener.handleLoadingFailed(imageUri, view);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, ImageView view, GifAnimationDrawable loadedGif) {
                    if (prireRoListener != null) {
                        // For GIFs the Bitmap argument is null and the animated drawable carries
                        // the result.
                        prireRoListener.handleLoadingComplete(imageUri, iconView, null, loadedGif);
                    }
                }
            });
        }
    }

    /**
     * The suffix test is case-sensitive and runs after StringUtils.removeLastSlash, so "x.GIF"
     * counts as static and goes to the Universal Image Loader.
     */
    private static boolean isImageStatic(String iconUrl) {
        return !StringUtils.removeLastSlash(iconUrl).endsWith(".gif");
    }


    /**
     * Subclassed by callers; the private handle methods stay reachable from Imager's anonymous
     * listeners because they share the enclosing class, and they wrap each callback in try/catch.
     */
    public abstract static class PrireRoLoadingListener {

        private void handleLoadingFailed(String imageUri, ImageView view) {
            try {
                onLoadingFailed(imageUri, view);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Error at proccesing fail of loading image", e);
            }
        }

        private void handleLoadingComplete(String imageUri, ImageView view, Bitmap loadedBitmap,
                GifAnimationDrawable loadedGif) {
            try {
                onLoadingComplete(imageUri, view, loadedBitmap, loadedGif);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Error at proccesing of source items", e);
            }
        }


        // Simplifies image loading, providing 2 kinds of loading result: Bitmap and GifAnimationDrawable
        public abstract void onLoadingComplete(String imageUri, ImageView view,
                Bitmap loadedBitmap, GifAnimationDrawable loadedGif);

        /**
         * Receives the view as reported by whichever loader failed.
         */
        public abstract void onLoadingFailed(String imageUri, ImageView view);
    }
}
