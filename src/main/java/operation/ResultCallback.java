package operation;

/**
 * Listener for one request result; callers override onSuccess and, where they show errors,
 * onError.
 */
public abstract class ResultCallback<T> implements ResultListener<T> {
}
