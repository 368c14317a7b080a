/*
 * Runs operations strictly one after another. execute seeds the result from the handler, then each
 * step polls the next operation, gives it a listener and enqueues it. On success the value becomes
 * the chain's result, the handler sees it, and the next step runs. When the queue is empty the
 * current result is delivered, and an error is passed on and ends the chain.
 */
package operations;

import fi.solrato.mobiili.android.util.CmdError;

import java.util.ArrayDeque;
import java.util.Queue;

import operation.NetworkRequest;
import operation.Operation;
import operation.ResultListener;

/**
 * Runs its operations one after another; one added while the chain runs, for example by the
 * result handler, runs after those before it. The first error ends the chain, and the last
 * result is the chain's result.
 */
public class OperationChain extends Operation {
    private final Queue<NetworkRequest> operations = new ArrayDeque<>();
    private ResultHandler resultHandler;
    private Object result;

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void addOperation(NetworkRequest operation) {
        operations.add(operation);
    }

    @Override
    public void execute() {
        // The initial value is taken first, so a chain with no operations delivers it at once.
        result = resultHandler.initialValue();
        runNext();
    }

    private void runNext() {
        // The queue is polled at each step, so an operation added by the handler joins the end.
        // With A and B queued and C added after A, the order is A, B, C and the result is C's
        // value.
        NetworkRequest next = operations.poll();
        if (next == null) {
            notifySuccess(result);
            return;
        }
        next.setCallback(new ResultListener<Object>() {
            @Override
            public void onSuccess(Object value) {
                result = value;
                resultHandler.onResult(next, value);
                runNext();
            }

            @Override
            public void onError(CmdError error) {
                // runNext is not called here, so the remaining operations never start.
                notifyError(error);
            }
        });
        next.enqueue();
    }
}
