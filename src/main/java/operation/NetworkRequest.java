/*
 * Contract for runnable requests: set a callback first, then call execute or enqueue, and the
 * result arrives through that callback.
 */
package operation;

/**
 * A request that reports its result to the callback set on it.
 */
public interface NetworkRequest {
    void setCallback(ResultListener<?> callback);

    /**
     * Runs the request now.
     */
    void execute();

    /**
     * Starts the request the way its kind is meant to be started.
     */
    void enqueue();
}
