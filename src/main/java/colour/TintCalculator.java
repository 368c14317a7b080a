/*
 * Transforms an ARGB colour using a fraction computed from a sense value and the display density.
 * The colour goes through a helper along with a base level and that fraction. When an overlay
 * colour is set, it then goes through a second helper together with that overlay. Settings come
 * either from the context or from direct arguments. tintIfEnabled is the gated entry point and
 * applyTint does the work.
 */
package colour;

import android.content.Context;
import android.graphics.Color;

import w3.b_2;

public class TintCalculator {
    private final int overlayColor;
    private final int targetAlpha;
    private final int baseLevel;
    private final boolean enabled;
    private final float density;
    /**
     * Evaluates to 5, because 255 × 0.02 = 5.1 rounds down; it is passed with overlayColor in the
     * overlay step.
     */
    private static final int SHIFT = (int) Math.round(255d * 0.02);

    public TintCalculator(Context ctx) {
        // The flag and the three ints come from helper lookups on the context, in the order
        // enabled, baseLevel, overlayColor, targetAlpha; the density comes from the display
        // metrics.
        this(k4.b_2.b(ctx, b_2.q, false),
                c4.a_2.b(ctx, b_2.p, 0),
                c4.a_2.b(ctx, b_2.o, 0),
                c4.a_2.b(ctx, b_2.m, 0),
                ctx.getResources().getDisplayMetrics().density);
    }

    public TintCalculator(boolean enabled, int baseLevel, int overlayColor, int targetAlpha, float density) {
        this.enabled = enabled;
        this.baseLevel = baseLevel;
        this.overlayColor = overlayColor;
        this.targetAlpha = targetAlpha;
        this.density = density;
    }

    private boolean hasTargetAlpha(int colour) {
        return x.a_2.j(colour, 0xFF) == targetAlpha;
    }

    public float computeFraction(float sense) {
        // Guards the division below and the logarithm; a non-positive input yields no tint.
        if (density <= 0 || sense <= 0) {
            return 0f;
        }
        float senseInCm = sense / density;
        // For example, sense 2 with density 2 gives 2 + 4.5 × ln 2 ≈ 5.12, so the method returns
        // about 0.051; the cap at 1 is reached only when raw hits 100.
        float raw = 2 + ((float) Math.log1p(senseInCm) * 4.5f);
        return Math.min(raw / 100, 1);
    }

    public int applyTint(int rawColour, float sense) {
        float fraction = computeFraction(sense);
        // Read before the transforms and supplied again in the final step.
        int alpha = Color.alpha(rawColour);
        int newColour = x.a_2.j(rawColour, 0xFF);
        // Apply base first
        newColour = c4.a_2.h(newColour, baseLevel, fraction);
        // Skipped when the fraction is 0, which happens for non-positive sense or density, and
        // when no overlay colour is configured.
        if (fraction > 0 && overlayColor != 0) {
            newColour = c4.a_2.g(newColour, x.a_2.j(overlayColor, SHIFT));
        }
        return x.a_2.j(newColour, alpha);
    }

    public int tintIfEnabled(int rawColour, float sense) {
        // Returns the input untouched unless tinting is enabled and hasTargetAlpha matches.
        return (enabled && hasTargetAlpha(rawColour)) ? applyTint(rawColour, sense) : rawColour;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
