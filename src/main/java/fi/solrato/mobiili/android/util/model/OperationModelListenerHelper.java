/*
 * Keeps a list of result listeners and calls them with a response, an error or a refresh notice.
 * The list is guarded by this object's lock, but the listeners are called on a copy made under the
 * lock. A listener can therefore add or remove listeners during a call without changing the
 * current round. Keys tie listeners together: two with the same key are not both registered, and a
 * dispatch serves each key once.
 */
package fi.solrato.mobiili.android.util.model;

import fi.solrato.mobiili.android.util.CmdError;

import java.util.ArrayList;
import java.util.List;

import operation.ResultListener;

public class OperationModelListenerHelper {
    private List<ResultListener> listeners;

    public OperationModelListenerHelper() {
        this.listeners = new ArrayList<>();
    }

    /**
     * Returns false and leaves the list unchanged when a listener already present reports the same
     * key through isSameKey.
     */
    protected synchronized boolean addListener(ResultListener listener) {
        for (ResultListener l : this.listeners) {
            if (l.isSameKey(listener.getKey())) {
                return false;
            }
        }

        return this.listeners.add(listener);
    }

    List<String> dispatch(Object response, ResultCloner cloner) {
        return this.dispatchWithKeys(response, null, cloner);
    }

    /**
     * The given list is extended in place and returned. Example: with keys [a] and listeners keyed
     * a, b, null, b, it calls the first b and the null-keyed one, then returns [a, b]. Errors are
     * passed without cloning; with a cloner, each success gets its own copy.
     */
    List<String> dispatchWithKeys(Object response, List<String> keys, ResultCloner cloner) {
        if (keys == null) {
            keys = new ArrayList<>();
        }

        int size;
        ResultListener[] tmp;
        synchronized (this) {
            size = this.listeners.size();
            tmp = new ResultListener[size];
            this.listeners.toArray(tmp);
        }

        // Listeners are called from a snapshot, outside the lock; each key is served only once.
        for (int j = 0; j < size; j++) {
            ResultListener l = tmp[j];

            String lKey = l.getKey();
            if (lKey != null) {
                if (keys.contains(lKey)) {
                    continue;
                }

                keys.add(lKey);
            }

            if (response instanceof CmdError) {
                l.onError((CmdError) response);
            } else {
                if (cloner != null) {
                    l.onSuccess(cloner.copy(response));
                } else {
                    l.onSuccess(response);
                }
            }
        }

        return keys;
    }

    /**
     * Same snapshot approach as dispatchWithKeys, without key filtering.
     */
    void notifyRefresh() {
        int size;
        ResultListener[] tmp;
        synchronized (this) {
            size = this.listeners.size();
            tmp = new ResultListener[size];
            this.listeners.toArray(tmp);
        }

        for (int j = 0; j < size; j++) {
            ResultListener l = tmp[j];

            l.onRefresh();
        }
    }

    protected synchronized boolean removeListener(ResultListener listener) {
        return this.listeners.remove(listener);
    }

    synchronized void clearListeners() {
        this.listeners.clear();
    }

    /**
     * Gives each listener and each getValue caller a separate copy of a cached result.
     */
    public interface ResultCloner {
        Object copy(Object original);
    }
}
