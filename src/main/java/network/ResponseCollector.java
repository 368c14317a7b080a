/*
 * onResult is called once per successful part, then collect is called once when all have
 * succeeded.
 */
package network;

import operation.NetworkRequest;

/**
 * Gathers the results of a CompositeRequest's parts and makes the composite's result of them.
 */
public interface ResponseCollector {
    void onResult(NetworkRequest request, Object result);

    Object collect();
}
