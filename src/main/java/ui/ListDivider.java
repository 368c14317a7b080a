/*
 * Item decoration that reserves a gap after each row and paints a line into it. Sizes are
 * converted from dp with the display density once in the constructor, and the orientation decides
 * whether lines run horizontally below rows or vertically to their right.
 */
package ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-dp line of the given colour between the rows of a list, inset by the given dp at both
 * ends.
 */
public class ListDivider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int orientation;
    private final int inset;
    private final int thickness;

    public ListDivider(Context context, int color, int orientation, int insetDp) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setColor(color);
        this.orientation = orientation;
        // At density 2, an inset of 16 dp gives 32 px at each end.
        inset = Math.round(insetDp * density);
        // Density 0.75 rounds to 1 px and density 3 gives 3 px; the max keeps the line at least 1
        // px.
        thickness = Math.max(1, Math.round(density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL) {
            // Space is reserved below each row in a vertical list, or to its right in a horizontal
            // one.
            outRect.set(0, 0, 0, thickness);
        } else {
            outRect.set(0, 0, thickness, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The loop stops before the last attached child, so no line is drawn after the final
        // visible row. Each line starts at the child's bottom or right edge, inside the reserved
        // gap.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            if (orientation == RecyclerView.VERTICAL) {
                canvas.drawRect(inset, child.getBottom(), parent.getWidth() - inset, child.getBottom() + thickness, paint);
            } else {
                canvas.drawRect(child.getRight(), inset, child.getRight() + thickness, parent.getHeight() - inset, paint);
            }
        }
    }
}
