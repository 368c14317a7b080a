/*
 * Maps icon names of reservation services to drawable ids.
 */
package util;

import fi.solrato.mobiili.android.R;
import fi.solrato.mobiili.android.reservation.requests.Services;

/**
 * Drawables for the icon names of the reservation service grid. Names it doesn't know get the
 * doctor icon.
 */
public final class ElementIcons {
    private ElementIcons() {
    }

    public static int iconFor(Services.Element element) {
        // A switch on a String throws NullPointerException if getIcon returns null. Only the two
        // exact names match, and any other name falls to the default.
        switch (element.getIcon()) {
            case "service_dental":
                return R.drawable.service_dental;
            case "service_therapy":
                return R.drawable.service_therapy;
            default:
                return R.drawable.service_doctor;
        }
    }
}
