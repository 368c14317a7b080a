/*
 * Marks one throwable as suppressed by another by calling Throwable.addSuppressed through
 * reflection. The Method is looked up only once, when the nested holder class is first used. If no
 * matching method was found, the call does nothing. Anything thrown during the call is rethrown
 * unchanged through sneakyThrow.
 */
package app.util.exceptions;

import d7.g_2;

import java.lang.reflect.Method;

public class SuppressedExceptionHelper {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            g_2.e(cause, "cause");
            g_2.e(exception, "exception");
            Method addSuppressedMethod = SuppressedMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                // Reflective invoke wraps an exception from addSuppressed itself in
                // InvocationTargetException, and that wrapper is what gets rethrown.
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public e7.c_2 createFallbackStrategy() {
        return new e7.b_2();
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE = new SuppressedMethods();

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        private SuppressedMethods() {
        }

        static {
            Method[] throwableMethods = Throwable.class.getMethods();
            g_2.d(throwableMethods, "throwableMethods");

            // addSuppressed(Throwable), looked up reflectively
            Method foundAddSuppressed = null;
            // Keeps the first addSuppressed method whose parameter types pass the check below, or
            // null if none does.
            for (Method it : throwableMethods) {
                if (g_2.a(it.getName(), "addSuppressed")) {
                    Class[] parameterTypes = it.getParameterTypes();
                    g_2.d(parameterTypes, "it.parameterTypes");
                    if (g_2.a(s6.a_2.f(parameterTypes), Throwable.class)) {
                        foundAddSuppressed = it;
                        break;
                    }
                }
            }
            addSuppressedMethod = foundAddSuppressed;

            Method foundGetSuppressed = null;
            // Takes the first method named getSuppressed, whatever its parameters.
            for (Method it : throwableMethods) {
                if (g_2.a(it.getName(), "getSuppressed")) {
                    foundGetSuppressed = it;
                    break;
                }
            }
            getSuppressedMethod = foundGetSuppressed;
        }
    }
}
