/*
 * Base of the composite operations. Subclasses implement execute and report through notifySuccess
 * or notifyError, which drop the outcome when no callback was set.
 */
package operation;

import fi.solrato.mobiili.android.util.CmdError;

/**
 * Base of the runnable requests: holds the callback and passes the outcome to it.
 */
public abstract class Operation implements NetworkRequest {
    /**
     * The field is a raw type, so a result of any type can be passed to whatever listener was set.
     */
    private ResultListener callback;

    @Override
    public void setCallback(ResultListener<?> callback) {
        this.callback = callback;
    }

    @Override
    public abstract void execute();

    @Override
    public void enqueue() {
        // By default enqueue runs the request synchronously on the calling thread.
        execute();
    }

    protected void notifySuccess(Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    protected void notifyError(CmdError error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
