/*
 * Caches results of network commands by string key and shares them with listeners. fetch returns
 * an entry that can still be used for the key: either valid under USE_CACHE, or still waiting for
 * its response. Otherwise it creates an entry, builds a command through createCommand and enqueues
 * it. The callback stores the result in the entry and then passes successes on to the model-wide
 * listeners. RESET_ON_LANGUAGE_CHANGE makes a change of the "language" preference reset every
 * cached entry.
 */
package fi.solrato.mobiili.android.util.model;

import android.content.SharedPreferences;
import android.util.LruCache;

import app.util.PrefsStore;

import fi.solrato.mobiili.android.util.CmdError;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import operation.CommandCallback;
import operation.NetworkRequest;

public abstract class OperationModel {
    private final String defaultKey;
    private OperationModelListenerHelper listeners;
    private OperationModelListenerHelper.ResultCloner cloner;
    private Set<Config> enabledConfigs;
    private long ttlMillis;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Holds at most 10 keys; LruCache evicts the least recently used entry beyond that.
     */
    private LruCache<String, OperationCacheEntry> cache;

    public OperationModel() {
        this.defaultKey = "default_operation_id";
        this.listeners = new OperationModelListenerHelper();
        this.enabledConfigs = new HashSet<>();
        this.ttlMillis = -1;
        this.preferenceListener =
                (SharedPreferences sharedPreferences, String key) -> OperationModel.this.onPreferenceChanged(sharedPreferences, key);

        this.cache = new LruCache<String, OperationCacheEntry>(10);
    }

    public OperationModel(Config... configs) {
        this();
        for (Config config: configs) {
            this.enabledConfigs.add(config);

            switch (config) {
                case RESET_ON_LANGUAGE_CHANGE:
                    PrefsStore.getPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
                default:
                    break;
            }
        }
    }

    static OperationModelListenerHelper.ResultCloner getCloner(OperationModel model) {
        return model.cloner;
    }

    static OperationModelListenerHelper getListeners(OperationModel model) {
        return model.listeners;
    }

    /**
     * Returns null both on a miss and when the stored value is null. Without USE_CACHE it always
     * returns null.
     */
    private Object getCachedValue(String key) {
        if (this.enabledConfigs.contains(Config.USE_CACHE)) {
            OperationCacheEntry value = this.cache.get(key);

            if (value != null && value.isValid()) {
                return value.getValue();
            }
        }

        return null;
    }

    private void onPreferenceChanged(SharedPreferences pref, String key) {
        if ("language".equals(key)) {
            this.invalidate();
        }
    }

    /**
     * Entries stay in the cache but become invalid and are no longer unloaded, so the next fetch
     * for each key sends a new request.
     */
    public synchronized void invalidate() {
        for (Map.Entry<String, OperationCacheEntry> e: this.cache.snapshot().entrySet()) {
            e.getValue()
                    .reset();
        }
    }

    /**
     * Replaces any older entry for the key; the new entry takes the model's current cloner and
     * ttl.
     */
    protected OperationCacheEntry createEntry(String key) {
        OperationCacheEntry entry = new OperationCacheEntry(this, this.cloner, this.ttlMillis);
        this.cache.put(key, entry);

        return entry;
    }

    protected void onCacheHit() {

    }

    protected OperationCacheEntry fetchDefault() {
        return fetch(this.defaultKey);
    }

    /**
     * Synchronized so that concurrent callers for the same key get the same unloaded entry instead
     * of each enqueuing a command.
     */
    protected synchronized OperationCacheEntry fetch(String key) {
        OperationCacheEntry old = getFreshEntry(key);

        if (old != null) {
            onCacheHit();
            return old;
        }

        final OperationCacheEntry entry;

        entry = createEntry(key);

        NetworkRequest cmd = this.createCommand();
        // The callback is set before the command starts in case it finishes synchronously.
        cmd.setCallback(new CommandCallback() {
            @Override
            public void onError(CmdError error) {
                // Errors reach only the entry's listeners, not the model-wide ones.
                OperationModel.this.onError(error);
                entry.store(error);
            }

            @Override
            public void onSuccess(Object response) {
                OperationModel.this.onSuccess(response);
                // Entry listeners are served first. The model-wide listeners then skip every key
                // already served, and null-key listeners are called in both groups.
                List<String> keys = entry.store(response);
                OperationModel.this.listeners.dispatchWithKeys(response, keys, OperationModel.this.cloner);
            }
        });

        // Model-wide listeners learn that a request has started before it is enqueued.
        this.listeners.notifyRefresh();

        cmd.enqueue();

        return entry;
    }

    protected Object getDefaultCached() {
        return getCachedValue(this.defaultKey);
    }

    protected abstract NetworkRequest createCommand();

    // Returns a still valid cached entry, or an entry whose request has not finished yet.
    protected OperationCacheEntry getFreshEntry(String key) {
        OperationCacheEntry old = this.cache.get(key);

        if (old != null) {
            // An unloaded entry is returned even without USE_CACHE, so a request still in flight
            // is reused. Once it completes, only USE_CACHE keeps the entry in use.
            if (this.enabledConfigs.contains(Config.USE_CACHE) && old.isValid()) {
                return old;
            } else if (old.isUnloaded()) {
                return old;
            }
        }

        return null;
    }

    protected void onError(CmdError error) {

    }

    protected void onSuccess(Object response) {

    }

    protected void setTtl(long millis) {
        this.ttlMillis = millis;
    }

    public enum Config {
        USE_CACHE, RESET_ON_LANGUAGE_CHANGE
    }
}
