/*
 * Draws a filled, anti-aliased circle in a fixed default colour, centred in the drawable's bounds.
 * Alpha and colour filter changes are applied to the single paint and trigger a redraw.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled dot, as large as the bounds allow, centred in them (e.g. the unread mark of a message).
 */
public class Circle extends Drawable {

    private static final int DEFAULT_COLOR = 0xFF2A7FD4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle() {
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller side sets the diameter, so 40×30 bounds give a radius of 15, drawn around
        // the bounds' exact centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
