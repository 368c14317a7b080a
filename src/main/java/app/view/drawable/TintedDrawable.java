/*
 * Base for shapes drawn in one state-dependent color. setState looks up the color for the new
 * state set. draw loads that color, scaled by the drawable's alpha, into one shared anti-aliased
 * Paint and hands the paint to the subclass's drawShape.
 */
package app.view.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public abstract class TintedDrawable extends Drawable {
    private final Paint paint;
    private int alpha = 255;
    private ColorStateList colorStateList;
    private int currentColor;

    public TintedDrawable(ColorStateList colorStateList) {
        setColorStateList(colorStateList);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private boolean updateColorForState(int[] stateSet) {
        // States the list does not match keep the current color; only a real change invalidates
        // and returns true.
        int newColor = colorStateList.getColorForState(stateSet, currentColor);

        if (newColor != currentColor) {
            currentColor = newColor;
            invalidateSelf();
            return true;
        }

        return false;
    }

    abstract void drawShape(Canvas canvas, Paint paint);

    int applyAlpha(int alpha) {
        // Maps the drawable alpha 0..255 onto a scale 0..256 so that 255 leaves a color untouched:
        // alpha 128 gives scale 129, and a color alpha of 200 becomes 200 × 129 >> 8 = 100.
        int scale = this.alpha + (this.alpha >> 7);

        return alpha * scale >> 8;
    }

    public void setColorStateList(ColorStateList colorStateList) {
        // Resets to the list's default color without redrawing; the state color is picked up at
        // the next setState.
        this.colorStateList = colorStateList;
        this.currentColor = this.colorStateList.getDefaultColor();
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setColor(currentColor);
        paint.setAlpha(applyAlpha(Color.alpha(currentColor)));
        drawShape(canvas, paint);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return colorStateList.isStateful() || super.isStateful();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public boolean setState(int[] stateSet) {
        boolean parent = super.setState(stateSet);
        boolean child = updateColorForState(stateSet);
        return child || parent;
    }
}
