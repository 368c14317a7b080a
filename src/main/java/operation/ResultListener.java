/*
 * Callback for request outcomes; only onSuccess is required, and the other methods default to
 * doing nothing.
 */
package operation;

import fi.solrato.mobiili.android.util.CmdError;

/**
 * Receives the result of a request. Listeners with the same non-null key are served only once per
 * result; a null key is never treated as a duplicate.
 */
public interface ResultListener<T> {
    void onSuccess(T result);

    default void onError(CmdError error) {
    }

    default void onRefresh() {
    }

    default String getKey() {
        return null;
    }

    default boolean isSameKey(String key) {
        // Without a getKey override the key is null, so isSameKey is false for every argument.
        return key != null && key.equals(getKey());
    }
}
