/*
 * Holds the result of one request for OperationModel's cache, together with the listeners waiting
 * for it. Until store is called, subscribe queues listeners. store records the value and time,
 * notifies and drops the queued listeners, and returns the keys it served so the model's own
 * listeners can skip them. Later subscribers get the stored value or error straight away. reset
 * and the time to live make the entry invalid without removing it.
 */
package fi.solrato.mobiili.android.util.model;

import fi.solrato.mobiili.android.util.CmdError;

import java.util.List;

import operation.ResultListener;

public class OperationCacheEntry {
    private OperationModel owner;
    /**
     * True only until the first store. reset does not set it back, so a reset entry is neither
     * unloaded nor valid, and getFreshEntry treats it as missing.
     */
    private boolean unloaded;
    /**
     * Store time in milliseconds, or -1 while nothing is stored.
     */
    private long loadedAt;
    private long ttlMillis;
    private OperationModelListenerHelper listeners;
    private OperationModelListenerHelper.ResultCloner cloner;
    private Object value;

    public OperationCacheEntry(OperationModel owner, OperationModelListenerHelper.ResultCloner cloner, long ttlMillis) {
        this.listeners = new OperationModelListenerHelper();
        this.unloaded = true;
        this.loadedAt = -1;

        this.owner = owner;

        this.cloner = cloner;

        this.ttlMillis = ttlMillis;
    }

    private boolean isLoaded() {
        return this.loadedAt != -1;
    }

    public void subscribe(ResultListener l) {
        // Errors are checked first, because a stored error also sets loadedAt. A stored null
        // counts as loaded and is passed on as null.
        if (this.value instanceof CmdError) {
            l.onError((CmdError) this.value);
        } else if (this.isLoaded()) {
            l.onSuccess((this.cloner != null && this.value != null) ? this.cloner.copy(this.value) : this.value);
        } else {
            this.listeners.addListener(l);
        }
    }

    protected void reset() {
        this.value = null;
        this.loadedAt = -1;
    }

    // A loaded, non-error value is valid until its time to live (if any) has passed.
    protected boolean isValid() {
        final boolean valid = this.isLoaded() && !(this.value instanceof CmdError);

        // Example: an entry stored at 10000 ms with a ttl of 5000 ms expires once the clock
        // reaches 15000. A ttl of 0 or -1, the model's default, never expires.
        if (valid
                && this.loadedAt > 0
                && this.ttlMillis > 0
                && (this.loadedAt + this.ttlMillis) <= System.currentTimeMillis()) {
            return false;
        }

        return valid;
    }

    public Object getValue() {
        // With a cloner, callers receive a cloner copy rather than the stored object.
        return (this.cloner != null && this.value != null) ? this.cloner.copy(this.value) : this.value;
    }

    protected boolean isUnloaded() {
        return this.unloaded;
    }

    /**
     * Errors are stored here too, which makes isValid false but lets subscribe report the error.
     * Queued listeners are cleared after the dispatch, so each is called at most once.
     */
    public List<String> store(Object data) {
        this.value = data;
        this.loadedAt = System.currentTimeMillis();
        this.unloaded = false;

        List<String> sentTo = this.listeners.dispatch(data, this.cloner);
        this.listeners.clearListeners();

        return sentTo;
    }

    /**
     * Only listeners still waiting can be removed; after store this returns false.
     */
    public boolean unsubscribe(ResultListener l) {
        return this.listeners.removeListener(l);
    }
}
