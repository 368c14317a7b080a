package fi.solrato.mobiili.android.util.model.events;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Observable for generic events
 */
public class EventQueue {
    /**
     * Listeners are held weakly, so one that nothing else references drops out without
     * removeListener. Callers must keep their own reference to stay registered.
     */
    private final Set<Listener> listeners = Collections.newSetFromMap(new WeakHashMap<Listener, Boolean>());

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs under the set's lock while iterating, so onEvent must not add or remove listeners
     * through this queue. To leave, a listener returns true instead.
     */
    public void dispatch(Event event) {
        synchronized (listeners) {
            for (Iterator<Listener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                // If listener returns true, it means they want to be removed after dispatching the event
                if (iterator.next().onEvent(event)) {
                    iterator.remove();
                }
            }
        }
    }

    public interface Event {
    }

    public interface Listener {
        /**
         * Called when event is received.
         *
         * @return If true, listener will be removed as result of the dispatched event.
         */
        boolean onEvent(Event event);
    }
}
