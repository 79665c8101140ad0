/*
 * Centres the image and scales it using the size of the whole display, not the view's own bounds.
 * The matrix is built the first time both a drawable and a frame are available. After it succeeds,
 * alreadyRendered blocks any recalculation until setAlreadyRendered(false) clears it.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

// Scales the image to cover the whole screen, centered.
public class FullScreenSplashImage extends ImageView {

    /**
     * Set once a matrix has been applied. Clearing it makes the next frame change or drawable
     * change compute the matrix again.
     */
    private boolean alreadyRendered = false;

    public FullScreenSplashImage(Context context) {
        this(context, null, 0);
    }

    public FullScreenSplashImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenSplashImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // The matrix is computed before the frame is applied, and it is not rebuilt on later
        // layouts once the flag is set.
        if(!this.alreadyRendered)
            setupScaleMatrix();

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable){
        super.setImageDrawable(drawable);

        if(!this.alreadyRendered)
            setupScaleMatrix();
    }

    public void setAlreadyRendered(boolean alreadyRendered) {
        this.alreadyRendered = alreadyRendered;
    }

    private void setupScaleMatrix() {

        final Drawable mDrawable = getDrawable();

        // With no drawable yet, nothing is set and the flag stays false, so the next setFrame or
        // setImageDrawable tries again.
        if(mDrawable != null) {

            Matrix scale = new Matrix();
            int drawableWidth = mDrawable.getIntrinsicWidth();
            int drawableHeight = mDrawable.getIntrinsicHeight();

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The display size is used instead of the view's width and height, so the image is
            // sized to the screen even if the view is smaller.
            int viewWidth = size.x;
            int viewHeight = size.y;

            float scaleX = (float) viewWidth / (float) drawableWidth;
            float scaleY = (float) viewHeight / (float) drawableHeight;
            // Taking the larger factor makes the image cover the display. Example: a 1080x1920
            // display and a 1000x1000 image give 1.08 and 1.92, so the image is scaled to
            // 1920x1920 and 420 px is cropped on each side.
            float scaleFactor = Math.max(scaleY, scaleX);

            // The image's centre is moved to the origin, scaled there, then moved to the display's
            // centre, so any crop is equal on both sides.
            scale.setTranslate(-drawableWidth / 2.0f, -drawableHeight / 2.0f);
            scale.postScale(scaleFactor, scaleFactor, 0, 0);
            scale.postTranslate(viewWidth / 2.0f, viewHeight / 2.0f);

            setImageMatrix(scale);

            this.alreadyRendered = true;
        }
    }
}
