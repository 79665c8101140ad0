/*
 * Keeps one process-wide theme state: the container theme, read once from the assets when the
 * singleton is built, and the current event theme. The event theme starts as the container theme
 * and is swapped by loadEventTheme or resetEventTheme. Themer asks this class for typefaces, which
 * are built from the current theme's font paths and cached by path until the cache is cleared.
 * Theme images are resolved to an assets url or to the active event's local database and loaded
 * asynchronously through Universal Image Loader.
 */
package com.prirero.android.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.models.EventTheme;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the theme in use: the container (app) theme bundled in the assets, and the theme of the
 * active event once one is loaded. Theme images come from the event database's "theme" document,
 * or from the assets while the container theme is in use.
 */
public class ThemeHelper {

    protected static final String TAG = ThemeHelper.class.getSimpleName();

    /**
     * Asset holding the container theme JSON; the app runs with an empty theme when it is absent.
     */
    private static final String CONTAINER_THEME_ASSET = "theme.json";
    private static final String CONTAINER_THEME_IMAGES = "assets://theme/";

    private static ThemeHelper sInstance;

    /**
     * Taken when the singleton is built, so PrireRoApplication must exist before the first
     * getInstance call.
     */
    protected final PrireRoApplication mApp = PrireRoApplication.getInstance();

    private final EventTheme mContainerTheme;
    private EventTheme mEventTheme;

    /**
     * Typefaces already read from the theme's font files, by file path.
     */
    private final Map<String, Typeface> mFontCache = new HashMap<String, Typeface>();

    private ThemeHelper() {
        mContainerTheme = loadContainerTheme();
        // Until an event theme is loaded, callers of getEventTheme get the container theme.
        mEventTheme = mContainerTheme;
    }

    public static synchronized ThemeHelper getInstance() {
        // Created lazily; the method is synchronized so two threads can't build two instances.
        if (sInstance == null) {
            sInstance = new ThemeHelper();
        }
        return sInstance;
    }

    private EventTheme loadContainerTheme() {
        JsonNode root;
        try {
            InputStream stream = mApp.getAssets().open(CONTAINER_THEME_ASSET);
            root = ObjectMapperFactory.getObjectMapper().readTree(stream);
            stream.close();
        } catch (Exception e) {
            PrireRoLog.i(TAG, "No bundled container theme, using an empty one");
            root = ObjectMapperFactory.getObjectMapper().createObjectNode();
        }
        return new EventTheme(root, true);
    }

    /**
     * The theme of the active event, or the container theme while no event theme is loaded.
     */
    public EventTheme getEventTheme() {
        return mEventTheme;
    }

    /**
     * The theme bundled with the app, used by the screens shown outside of an event.
     */
    public EventTheme getContainerTheme() {
        return mContainerTheme;
    }

    public void loadEventTheme(EventTheme theme) {
        // The font cache is kept, so a font path that is already cached keeps the typeface read
        // under the previous theme.
        mEventTheme = theme;
    }

    /**
     * Goes back to the container theme, e.g. before another event is loaded.
     */
    public void resetEventTheme() {
        mEventTheme = mContainerTheme;
        // Fonts are keyed by path only, so the cache is cleared to keep the next event from
        // reusing typefaces read under the old one.
        clearFontCache();
    }

    public void clearFontCache() {
        // Locked on the cache itself, the same lock getTypeface uses.
        synchronized (mFontCache) {
            mFontCache.clear();
        }
    }

    /**
     * Typeface for a font of the current theme; null when the theme names no readable font file
     * for it.
     */
    Typeface getTypeface(Themer.ThemeFontSelector selector) {
        // Read from whichever theme is current, so after resetEventTheme the container theme's
        // fonts apply.
        String path = getEventTheme().getFontFilePath(selector);
        if (Strings.isNullOrEmpty(path)) {
            return null;
        }
        synchronized (mFontCache) {
            // containsKey is used rather than get because a path that failed is cached as null. It
            // is not retried until the cache is cleared.
            if (!mFontCache.containsKey(path)) {
                Typeface typeface = null;
                try {
                    // A path to an existing file is read from disk; any other path is taken as a
                    // path inside the app's assets.
                    if (new File(path).exists()) {
                        typeface = Typeface.createFromFile(path);
                    } else {
                        typeface = Typeface.createFromAsset(mApp.getAssets(), path);
                    }
                } catch (Exception e) {
                    PrireRoLog.w(TAG, "Unable to load font " + path);
                }
                mFontCache.put(path, typeface);
            }
            return mFontCache.get(path);
        }
    }

    public void setBackgroundImage(String fileName, View view) {
        setBackgroundImage(fileName, view, null);
    }

    /**
     * Loads a theme image into the view (as its image for an ImageView, as its background
     * otherwise). The callback runs once loading ends, whether the image was found or not.
     */
    public void setBackgroundImage(String fileName, final View view, final Runnable onDone) {
        // Resolved now, against the theme that is current at call time.
        String url = getThemeImageUrl(fileName);

        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                // A completed load without a bitmap leaves the view unchanged but still runs the
                // callback.
                if (loadedImage != null) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    } else {
                        view.setBackground(new BitmapDrawable(view.getResources(), loadedImage));
                    }
                }
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                PrireRoLog.w(TAG, "Unable to load theme image " + imageUri);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View loadedView) {
                // Cancellation also counts as the end, so onDone runs exactly once per load
                // whichever way it ends.
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    /**
     * Sets a theme colour (e.g. "#FF8800") as the view's background; an empty or malformed
     * colour leaves the view as it is.
     */
    public void setBackgroundColor(String color, View view) {
        if (Strings.isNullOrEmpty(color) || view == null) {
            return;
        }
        try {
            // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names; surrounding
            // spaces are trimmed first.
            view.setBackgroundColor(Color.parseColor(color.trim()));
        } catch (IllegalArgumentException e) {
            PrireRoLog.w(TAG, "Invalid colour: " + color);
        }
    }

    private String getThemeImageUrl(String fileName) {
        if (mEventTheme.isBundled() || mApp.getActiveEvent() == null) {
            return CONTAINER_THEME_IMAGES + fileName;
        }
        // Otherwise the file is fetched from the event's local database under the "theme"
        // document, e.g. the database url followed by "/theme/bg.png".
        return PrireRoApi.getEventLocalDatabaseUrl(mApp.getActiveEvent()) + "/theme/" + fileName;
    }
}
