package com.hipmob.gifanimationdrawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the GifAnimationDrawable library (not served by any registry): an AnimationDrawable
 * built from a GIF stream. This stand-in decodes the GIF with the platform's BitmapFactory, which
 * yields the first frame only, so the "animation" holds that single frame.
 */
public class GifAnimationDrawable extends AnimationDrawable {

    /**
     * Frame length used for the single decoded frame.
     */
    private static final int FRAME_DURATION_MS = 100;

    public GifAnimationDrawable(Resources resources, InputStream stream) throws IOException {
        Bitmap firstFrame = BitmapFactory.decodeStream(stream);
        if (firstFrame == null) {
            throw new IOException("Unable to decode GIF stream");
        }
        // The library instead adds every frame of the GIF, each with its own delay from the file.
        addFrame(new BitmapDrawable(resources, firstFrame), FRAME_DURATION_MS);
        setOneShot(false);
    }
}
