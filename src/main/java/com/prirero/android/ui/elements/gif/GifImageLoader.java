/*
 * Loads animated GIFs into ImageViews. displayImage records which URI a view waits for, downloads
 * and decodes on a two-thread pool, and posts the result back to the main thread. The shared
 * sLoadingUris map links each view to its latest requested URI. The main-thread step shows the GIF
 * only if that entry still matches, so a later displayImage or cancelDisplayTask for the same view
 * wins over older loads. An optional listener hears of success or failure on the main thread;
 * loads skipped because the view moved on reach neither callback.
 */
package com.prirero.android.ui.elements.gif;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.utils.PrireRoLog;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads animated GIFs into image views, the way the Universal Image Loader loads still images:
 * the download runs off the main thread and the result is shown only if the view still waits for
 * that URI. Any URI scheme of the image loader's downloader works (http, file, assets, ...).
 */
public final class GifImageLoader {

    protected static final String TAG = GifImageLoader.class.getSimpleName();

    /**
     * At most two downloads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * URI each view is waiting for; guarded by itself.
     */
    private static final Map<ImageView, String> sLoadingUris = new WeakHashMap<ImageView, String>();

    private GifImageLoader() {
    }

    /**
     * Told on the main thread how a load ended.
     */
    public abstract static class GifLoadingListener {

        public abstract void onLoadingComplete(String imageUri, ImageView view, GifAnimationDrawable loadedGif);

        public abstract void onLoadingFailed(String imageUri, ImageView view);
    }

    public static String getLoadingUriForView(ImageView imageView) {
        synchronized (sLoadingUris) {
            return sLoadingUris.get(imageView);
        }
    }

    /**
     * The view stops waiting for its pending GIF, which then is not shown.
     */
    public static void cancelDisplayTask(ImageView imageView) {
        synchronized (sLoadingUris) {
            sLoadingUris.remove(imageView);
        }
    }

    public static void displayImage(final String uri, final ImageView imageView, final GifLoadingListener listener) {
        synchronized (sLoadingUris) {
            // Recorded before the download starts, overwriting any earlier URI for this view.
            // Older pending loads for the view then find a mismatch and are dropped.
            sLoadingUris.put(imageView, uri);
        }
        final PrireRoApplication app = PrireRoApplication.getInstance();

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                GifAnimationDrawable gif = null;
                try {
                    InputStream stream = new BaseImageDownloader(app).getStream(uri, null);
                    try {
                        gif = new GifAnimationDrawable(app.getResources(), stream);
                    } finally {
                        // The stream is closed whether decoding succeeds or throws.
                        stream.close();
                    }
                } catch (Exception e) {
                    PrireRoLog.w(TAG, "Unable to load GIF " + uri, e);
                }
                final GifAnimationDrawable loadedGif = gif;

                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check reads the map under the same lock as the writers. Setting the
                        // drawable happens after the lock is released, still on the main thread.
                        synchronized (sLoadingUris) {
                            // A view reused for another URI (or cancelled) meanwhile is left alone.
                            if (!uri.equals(sLoadingUris.get(imageView))) {
                                return;
                            }
                        }
                        if (loadedGif == null) {
                            if (listener != null) {
                                listener.onLoadingFailed(uri, imageView);
                            }
                            return;
                        }
                        // The map entry is kept after showing, so getLoadingUriForView keeps
                        // returning this URI for the view.
                        imageView.setImageDrawable(loadedGif);
                        // Animation starts only after the drawable is set on the view.
                        loadedGif.start();
                        if (listener != null) {
                            listener.onLoadingComplete(uri, imageView, loadedGif);
                        }
                    }
                });
            }
        });
    }
}
