/*
 * Animates one filled shape by a progress value from 0 to 1. At 0 it is a minSize circle resting
 * bottomInset above the bottom. At 1 it is a larger shape at the top with one square corner turned
 * to point down. animateToChecked drives progress toward 0 and animateToUnchecked toward 1, and
 * frameRunnable rebuilds the path about every 16 ms. The listener hears when a run ends, or at
 * once if the shape is already at its target.
 */
package app.view.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class RadioButtonDrawable extends TintedDrawable implements Animatable {
    Path path = new Path();
    RectF bounds = new RectF();
    Matrix matrix = new Matrix();
    private float progress = 0;
    private boolean checked = false;
    private boolean running = false;
    private AnimationListener listener;
    private long startTime;
    /**
     * Length of the current run in ms: 250 for a full sweep, shorter when starting partway.
     */
    private int duration = 250;
    private float startProgress;
    private float minSize;
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long elapsed = now - startTime;

            // Mid-run frames follow the interpolated fraction; the last frame pins t to 1 so the
            // target is reached exactly, and a duration of 0 ends on the first frame.
            if (elapsed < duration) {
                float t = interpolator.getInterpolation((float) elapsed / (float) duration);
                scheduleSelf(frameRunnable, now + 16);
                applyProgress(t);
            } else {
                unscheduleSelf(frameRunnable);
                running = false;
                applyProgress(1);
                notifyListener();
            }
        }
    };
    private int pressedColor;
    private int defaultColor;
    private int bottomInset;

    public RadioButtonDrawable(ColorStateList colorStateList, int minSize) {
        super(colorStateList);

        this.minSize = minSize;

        pressedColor = colorStateList.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, colorStateList.getDefaultColor());
        defaultColor = colorStateList.getDefaultColor();
    }

    /**
     * ratio weights color1: 1 gives color1, 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        int a = (int) (Color.alpha(color1) * ratio + Color.alpha(color2) * inverseRatio);
        int r = (int) (Color.red(color1) * ratio + Color.red(color2) * inverseRatio);
        int g = (int) (Color.green(color1) * ratio + Color.green(color2) * inverseRatio);
        int b = (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio);
        return Color.argb(a, r, g, b);
    }

    private void updatePath(Rect bounds) {
        float progress = this.progress;
        float inverseProgress = 1 - progress;

        Path path = this.path;
        RectF pathRect = this.bounds;
        Matrix matrix = this.matrix;

        path.reset();

        // Example: minSize 20, bounds 60 by 80, progress 0.5 and no inset give diameter 40, corner
        // 20, bottom-left radius 10, shifted 10 right and 20 down.
        int minDim = Math.min(bounds.width(), bounds.height());

        // Adjust diameter
        float diameter = minSize + (minDim - minSize) * progress;

        // Adjust corners
        float corner = diameter / 2;
        float cornerTRBL = corner * inverseProgress;

        float cornerRadii[] = new float[8];
        cornerRadii[0] = cornerRadii[1] = corner;
        cornerRadii[2] = cornerRadii[3] = corner;
        cornerRadii[4] = cornerRadii[5] = corner;
        cornerRadii[6] = cornerRadii[7] = corner;

        // Radii run top-left, top-right, bottom-right, bottom-left, so only the bottom-left corner
        // sharpens; the -45 degree turn about the centre points it straight down.
        cornerRadii[6] = cornerTRBL;
        cornerRadii[7] = cornerTRBL;

        pathRect.set(bounds.left, bounds.top, bounds.left + diameter, bounds.top + diameter);

        path.addRoundRect(pathRect, cornerRadii, Path.Direction.CCW);

        // Set to default rotation
        matrix.reset();
        matrix.postRotate(-45, bounds.left + corner, bounds.top + corner);

        // Center horizontally
        matrix.postTranslate((bounds.width() - diameter) / 2, 0);

        // Move with animation
        matrix.postTranslate(0, (bounds.height() - diameter - bottomInset) * (1 - progress));
        path.transform(matrix);
    }

    private void notifyListener() {
        if (listener != null) {
            if (checked)
                listener.onCheckAnimationEnd();
            else
                listener.onUncheckAnimationEnd();
        }
    }

    private void applyProgress(float t) {
        // Moves from startProgress toward the target by fraction t: from 0.4 toward 1 with t 0.5
        // gives 0.7.
        progress = startProgress + ((checked ? 0 : 1) - startProgress) * t;
        updatePath(getBounds());
        invalidateSelf();
    }

    @Override
    void drawShape(Canvas canvas, Paint paint) {
        if (!path.isEmpty()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(blendColors(pressedColor, defaultColor, progress));
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The same Path is rebuilt in place on every update, so a caller holding it sees later
     * changes.
     */
    public Path getPath() {
        return path;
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
        unscheduleSelf(frameRunnable);
        running = false;
    }

    public void animateToChecked() {
        checked = true;
        unscheduleSelf(frameRunnable);

        // Duration scales with the distance left: from progress 0.4, the run toward 0 takes 250 -
        // 150 = 100 ms.
        if (progress > 0) {
            running = true;
            startProgress = progress;
            duration = 250 - (int) (250 * (1 - progress));
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(frameRunnable, startTime + 16);
        } else {
            notifyListener();
        }
    }

    public void animateToUnchecked() {
        unscheduleSelf(frameRunnable);

        checked = false;

        if (progress < 1) {
            running = true;
            startProgress = progress;
            // From progress 0.4, the run toward 1 takes 250 × 0.6 = 150 ms.
            duration = (int) (250 * (1 - progress));
            startTime = SystemClock.uptimeMillis();
            scheduleSelf(frameRunnable, startTime + 16);
        } else {
            notifyListener();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    public void setListener(AnimationListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at the next path rebuild, on a bounds change or animation frame.
     */
    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public interface AnimationListener {
        void onUncheckAnimationEnd();
        void onCheckAnimationEnd();
    }
}
