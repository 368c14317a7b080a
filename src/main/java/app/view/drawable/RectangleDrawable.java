/*
 * Fills its whole bounds with the paint that TintedDrawable prepares from the state color and
 * alpha.
 */
package app.view.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;

public class RectangleDrawable extends TintedDrawable {
    public RectangleDrawable(ColorStateList colorStateList) {
        super(colorStateList);
    }

    @Override
    void drawShape(Canvas canvas, Paint paint) {
        canvas.drawRect(getBounds(), paint);
    }
}
