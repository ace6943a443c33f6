/*
 * Stand-in for the FillDrawable library, which no registry here serves: an ImageView whose drawable
 * fills to a share, written from the app's calls. Its attributes are not read (see R.java).
 */
package ru.noties.filldrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the shape of another drawable in a light colour, and the share given by setFillPercent
 * (0 to 1) from its bottom in a dark one.
 */
public class FillDrawable extends Drawable {

    private static final int NORMAL_COLOR = 0xFFBBDEFB;
    private static final int FILL_COLOR = 0xFF1565C0;

    private final Drawable shape;
    private float fillPercent;

    public FillDrawable(Drawable shape) {
        this.shape = shape;
    }

    public void setFillPercent(float fillPercent) {
        this.fillPercent = fillPercent;
        invalidateSelf();
    }

    public float getFillPercent() {
        return fillPercent;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        shape.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return shape.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return shape.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        shape.setColorFilter(NORMAL_COLOR, PorterDuff.Mode.SRC_IN);
        shape.draw(canvas);
        canvas.save();
        canvas.clipRect(bounds.left, bounds.bottom - bounds.height() * fillPercent, bounds.right, bounds.bottom);
        shape.setColorFilter(FILL_COLOR, PorterDuff.Mode.SRC_IN);
        shape.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        shape.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
