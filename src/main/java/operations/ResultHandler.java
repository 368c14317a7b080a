/*
 * Hooks for an OperationChain: a starting result, and a look at each result in which further
 * operations may be added.
 */
package operations;

import operation.NetworkRequest;

/**
 * Sees each result of an OperationChain as it arrives, and may add further operations to the
 * chain.
 */
public interface ResultHandler {
    void onResult(NetworkRequest request, Object result);

    /**
     * The chain's result when no operation gives one.
     */
    Object initialValue();
}
