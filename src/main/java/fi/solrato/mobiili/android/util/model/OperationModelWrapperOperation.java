/*
 * Adapts a cache entry to the Operation interface. execute subscribes to the entry from the
 * wrapper and forwards its error or success through notifyError or notifySuccess. The listener has
 * a null key, so dispatch never skips it as a duplicate. If the entry already holds a result, the
 * notification happens during execute itself.
 */
package fi.solrato.mobiili.android.util.model;

import fi.solrato.mobiili.android.util.CmdError;

import operation.Operation;
import operation.ResultListener;

public class OperationModelWrapperOperation extends Operation {
    private ModelWrapper wrapper;

    public OperationModelWrapperOperation(ModelWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Returns the response unchanged; every success passes through it before notifySuccess.
     */
    private Object passThrough(Object o) {
        return o;
    }


    @Override
    public void execute() {
        this.wrapper.getModel().subscribe(new ResultListener() {
            @Override
            public String getKey() {
                return null;
            }

            @Override
            public void onError(CmdError error) {
                OperationModelWrapperOperation.this.notifyError(error);
            }

            @Override
            public void onSuccess(Object response) {
                Object o = OperationModelWrapperOperation.this.passThrough(response);
                OperationModelWrapperOperation.this.notifySuccess(o);
            }
        });
    }

    /**
     * Package-level access to passThrough for a given operation.
     */
    static Object applyPassThrough(OperationModelWrapperOperation op, Object response) {
        return op.passThrough(response);
    }

    public interface ModelWrapper {
        OperationCacheEntry getModel();
    }
}
