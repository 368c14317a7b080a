/*
 * Records one throwable as suppressed by another. When the runtime SDK level is 19 or higher, or
 * cannot be determined, it uses Throwable.addSuppressed; otherwise it defers to the superclass.
 * The level is read once by reflection from android.os.Build.VERSION.
 */
package compat;

import java.lang.reflect.Field;

import d7.g_2;
import app.util.exceptions.a_2;

public class ThrowableCompat extends a_2 {
    private final boolean isSdkAtLeast(int minSdk) {
        Integer i = SdkVersion.SDK_INT;
        // An unknown level (null) counts as new enough. For example, SDK 18 goes to the
        // superclass, while 21 or null uses addSuppressed.
        return i == null || i >= minSdk;
    }

    @Override
    public void a(Throwable cause, Throwable exception) {
        g_2.e(cause, "cause");
        g_2.e(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.a(cause, exception);
        }
    }

    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer SDK_INT;

        static {
            Integer integer = null;
            Integer value;

            try {
                // Reflection lets this class load even where android.os.Build is absent; any
                // failure leaves the value null.
                Class version = Class.forName("android.os.Build$VERSION");
                Field field = version.getField("SDK_INT");
                Object v = field.get(null);
                if (v instanceof Integer) {
                    value = (Integer)v;
                } else {
                    value = null;
                }
            } catch (Throwable t) {
                value = null;
            }

            // A non-positive value or a non-Integer field becomes null, since integer is always
            // null here.
            SDK_INT = value != null && value > 0 ? value : integer;
        }
    }
}
