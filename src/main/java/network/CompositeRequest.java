/*
 * Runs several network requests at once and merges their answers. execute sets a countdown to the
 * number of parts, gives each part a listener, then starts it. Each success feeds the collector,
 * and the last one delivers the value of collect. The failed flag lets only the first error
 * through and blocks any success after it.
 */
package network;

import fi.solrato.mobiili.android.util.CmdError;

import java.util.ArrayList;
import java.util.List;

import operation.NetworkRequest;
import operation.Operation;
import operation.ResultListener;

/**
 * Runs its parts together. Each result goes to the collector; once every part has succeeded the
 * collected result is delivered. The first error is delivered instead.
 */
public class CompositeRequest extends Operation {
    private final ResponseCollector collector;
    private final List<NetworkRequest> parts = new ArrayList<>();
    private int pending;
    private boolean failed;

    public CompositeRequest(ResponseCollector collector) {
        this.collector = collector;
    }

    public void add(NetworkRequest part) {
        parts.add(part);
    }

    @Override
    public void execute() {
        // The countdown is set before any part starts, because a part may answer synchronously
        // inside its own execute call and must find the full count.
        pending = parts.size();
        for (NetworkRequest part : parts) {
            part.setCallback(new ResultListener<Object>() {
                @Override
                public void onSuccess(Object result) {
                    collector.onResult(part, result);
                    // Results still reach the collector after a failure, but collect is called
                    // only when every part has succeeded and none has failed.
                    if (--pending == 0 && !failed) {
                        notifySuccess(collector.collect());
                    }
                }

                @Override
                public void onError(CmdError error) {
                    if (!failed) {
                        failed = true;
                        notifyError(error);
                    }
                }
            });
            part.execute();
        }
    }
}
