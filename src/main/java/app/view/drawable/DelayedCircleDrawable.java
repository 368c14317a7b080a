/*
 * Draws a filled circle of the given diameter, centred in its bounds, in the color that
 * TintedDrawable picks for the current state. The circle is hidden by a one-shot runnable
 * scheduled on the drawable's callback.
 */
package app.view.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;

// Draws a circle that disappears 100 ms after startDelay() is called.
public class DelayedCircleDrawable extends TintedDrawable implements Animatable {
    private final int diameter;
    private boolean running;
    private boolean delayElapsed;

    /**
     * Once this runs, the circle stays hidden until cancelDelay resets the flag; a new startDelay
     * alone does not bring it back.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            delayElapsed = true;
            invalidateSelf();
            running = false;
        }
    };

    public DelayedCircleDrawable(ColorStateList colorStateList, int diameter) {
        super(colorStateList);
        this.diameter = diameter;
    }

    @Override
    public void drawShape(Canvas canvas, Paint paint) {
        if (!delayElapsed) {
            Rect bounds = getBounds();
            // Integer division: a diameter of 9 draws a radius of 4.
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), diameter / 2, paint);
        }
    }

    /**
     * Shows the circle again and drops any pending hide; stop does the same.
     */
    public void cancelDelay() {
        delayElapsed = false;
        running = false;
        unscheduleSelf(hideRunnable);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return diameter;
    }

    @Override
    public int getIntrinsicWidth() {
        return diameter;
    }

    public void startDelay() {
        scheduleSelf(hideRunnable, SystemClock.uptimeMillis() + 100);
        running = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        cancelDelay();
    }
}
