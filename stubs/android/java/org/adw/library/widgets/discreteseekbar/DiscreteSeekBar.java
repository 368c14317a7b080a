// Stand-in for the "discrete-seekbar" library's DiscreteSeekBar (not served by Maven Central here).
// A plain SeekBar that hands every progress change, dragged or set, to the NumericTransformer and
// shows the number it returns on the thumb while the bar is pressed.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    /** Maps a progress value to the number shown for it. */
    public abstract static class NumericTransformer {
        public abstract int transform(int value);
    }

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private NumericTransformer transformer;
    private String label;

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        // The bar's own SeekBar listener, which any later setOnSeekBarChangeListener call
        // replaces, so the label would stop updating; the library's DiscreteSeekBar is a View, not
        // a SeekBar, and reports changes through setOnProgressChangeListener instead.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (transformer != null) {
                    label = String.valueOf(transformer.transform(progress));
                    invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label != null && isPressed() && getThumb() != null) {
            Rect thumb = getThumb().getBounds();
            float x = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
            float y = getPaddingTop() + thumb.exactCenterY() - (labelPaint.ascent() + labelPaint.descent()) / 2;
            canvas.drawText(label, x, y, labelPaint);
        }
    }
}
